/*
 * Wraps Gson conversions so callers get null instead of an exception: parseObject and toJson
 * return null on any failure. parseArray first reads the JSON as a list of raw objects and then
 * converts each one to the requested class. It returns an empty list when the input parses to
 * nothing, and null when parsing fails. Each call builds a fresh Gson instance.
 */
package com.evletix.life.tpsl_sdk.utils

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * @des 封装JSON的转换操作
 */
object GsonUtils {
    /**
     * json转对象
     */
    fun <T> parseObject(json: String?, cls: Class<T>?): T? {
        var obj: T? = null
        try {
            val gson = Gson()
            obj = gson.fromJson(json, cls)
        } catch (e: Exception) {
        }
        return obj
    }

    /**
     * json转List
     */
    fun <T> parseArray(json: String?, cls: Class<T>?): ArrayList<T>? {
        var list: ArrayList<T>? = null
        try {
            val gson = Gson()
            val rawList: ArrayList<JsonObject>? = gson.fromJson(json, object :
                TypeToken<ArrayList<JsonObject?>?>() {}.getType())
            list = ArrayList<T>()
            if (rawList == null) {
                return list // early bailout
            }
            for (t in rawList) {
                list.add(gson.fromJson(t, cls))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            list = null
        }
        return list
    }

    /**
     * 对象转json
     */
    fun toJson(obj: Any?): String? {
        try {
            val gson = Gson()
            return gson.toJson(obj)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
