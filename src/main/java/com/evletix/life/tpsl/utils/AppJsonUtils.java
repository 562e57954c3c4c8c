/*
 * Wraps Gson and org.json so that callers get null, an empty list or a sentinel number instead of
 * an exception. parseObject and parseArray bind JSON text to typed objects, the getXFromJSONObject
 * helpers read single fields from an org.json object, and BooleanTypeAdapter is a Gson adapter
 * that accepts booleans written as true/false, numbers or strings.
 */
package com.evletix.life.tpsl.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * gson json相关的工具类
 */
public class AppJsonUtils {
    public static int DEFAULT_INT_VALUE = -9999999;

    /**
     * json转对象
     */
    public static <T> T parseObject(String text, Class<T> cls) {
        try {
            // Any parse failure is swallowed and ends in null, and Gson also yields null for empty
            // text, so an absent value and malformed JSON look the same to the caller.
            return new Gson().fromJson(text, cls);
        } catch (Exception e) {
            // ignore
        }
        return null;

    }

    /**
     * json转数组
     */
    public static <T> ArrayList<T> parseArray(String text, Class<T> cls) {
        try {
            Gson gson = new Gson();
            // The text is read as a list of generic JsonObjects before each element is bound to
            // cls, so an array of non-objects such as [1,2] fails here and the method returns
            // null.
            ArrayList<JsonObject> objects = gson.fromJson(text, new TypeToken<ArrayList<JsonObject>>() {
            }.getType());
            ArrayList<T> arrayList = new ArrayList<>();
            // Empty text makes Gson return null, which becomes an empty list, so only a failure
            // returns null.
            if (objects == null) {
                return arrayList;
            }
            for (JsonObject o : objects) {
                T obj = gson.fromJson(o, cls);
                arrayList.add(obj);
            }
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * bean转json
     */
    public static String toJson(Object bean) {
        return new Gson().toJson(bean);
    }

    /**
     * 字符串转JSONObject
     */
    public static JSONObject getJSONObject(String text) {
        if (TextUtils.isEmpty(text)) return null;
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 取出json对象的值（String）
     */
    public static String getStringFromJSONObject(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        }
        try {
            return obj.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 取出json对象的值（int）
     */
    public static int getIntFromJSONObject(JSONObject obj, String key) {
        // Going through the string reader lets the value arrive as a JSON string or a JSON number,
        // since org.json's getString turns numbers into text; a missing key or null obj gives null
        // text and so the sentinel.
        String text = getStringFromJSONObject(obj, key);
        if (TextUtils.isEmpty(text)) {
            return DEFAULT_INT_VALUE;
        }

        if (!AppStringUtils.isNumeric(text)) {
            return DEFAULT_INT_VALUE;
        }

        return Integer.parseInt(text);
    }


    /**
     * 取出json对象的值（JSONArray）
     */
    public static JSONArray getArrayFromJSONObject(JSONObject obj, String key) {
        if (obj == null) {
            return null;
        }
        try {
            return obj.getJSONArray(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * map对象转json
     */
    public static JSONObject mapToJsonObject(Map<String, String> map) throws JSONException {
        if (map == null) return null;

        JSONObject jsonObj = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // org.json's put with a null value removes the key, so entries with null values are
            // absent from the result.
            jsonObj.put(entry.getKey(), entry.getValue());
        }
        return jsonObj;
    }


    /**
     * 兼容boolean、数字、字符串的Boolean转换器
     */
    public static class BooleanTypeAdapter extends TypeAdapter<Boolean> {

        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            // A number is true unless it is 0, so 2 gives true; JSON null stays null so Boolean
            // fields can remain unset; arrays and objects raise JsonParseException.
            switch (token) {
                case BOOLEAN:
                    return in.nextBoolean();
                case STRING:
                    return toBoolean(in.nextString());
                case NUMBER:
                    return in.nextInt() != 0;
                case NULL:
                    in.nextNull();
                    return null;
                default:
                    throw new JsonParseException("Expected BOOLEAN or NUMBER but was " + token);
            }
        }

        /**
         * Only empty text, "0" and "false" in any case give false; any other text counts as true,
         * so "1", "yes" and even "no" all return true.
         */
        public static boolean toBoolean(String value) {
            if (TextUtils.isEmpty(value)) return false;

            if (value.equalsIgnoreCase("true")) {
                return true;
            } else if (value.equals("0") || value.equalsIgnoreCase("false")) {
                return false;
            } else {
                return true;
            }
        }
    }

}
