/*
 * Stateless string helpers: Base64 and MD5 encoding, joining and splitting comma-separated policy
 * numbers, grouping characters with spaces, building on-camera prompt text from participant roles,
 * and assembling device and stack-trace text. Each function works only on its arguments, except
 * generateSequenceNo and createDeviceInfo, which also read Configs and the system clock or Build
 * fields.
 */
package com.evletix.life.tpsl_sdk.utils

import android.os.Build
import android.text.TextUtils
import android.util.Base64
import com.evletix.life.tpsl_sdk.service.model.Participants
import java.io.PrintWriter
import java.io.StringWriter
import java.security.MessageDigest

@Suppress("DEPRECATION")
object StringUtils {
    /**
     * Encodes the bytes to Base64 with NO_WRAP, so the result has no line breaks.
     */
    fun decode2Base64(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun policyNum2Str(nums: ArrayList<String>): String {
        // Appends each number plus a comma, then drops the last character to remove the trailing
        // comma; ["A","B"] gives "A,B".
        return StringBuilder().apply { nums.iterator().forEach { append("$it,") } }.let {
            it.substring(0, it.length - 1)
        }.toString()
    }

    fun policyNum2Str(nums: ArrayList<String>, splitChar: String): String {
        // Same join with a caller-given separator; the trim removes one character from the end.
        return StringBuilder().apply { nums.iterator().forEach { append("$it${splitChar}") } }
            .let {
                it.substring(0, it.length - 1)
            }.toString()
    }

    fun str2PolicyNumList(string: String): ArrayList<String> {
        val policyNums = arrayListOf<String>()
        // Splitting keeps empty pieces, so "" yields a one-element list holding an empty string
        // and "A,,B" yields three items.
        policyNums.addAll(string.split(","))
        return policyNums
    }

    fun decode2MD5(string: String): String {
        if (TextUtils.isEmpty(string)) return ""
        try {
            val instance = MessageDigest.getInstance("MD5")
            val digest = instance.digest(string.toByteArray())
            val sb = StringBuilder()
            // Each byte is masked to 0..255 and written as two lowercase hex digits, padding
            // single digits with a leading 0, so the digest becomes 32 characters; empty input or
            // any exception gives "".
            digest.forEach { b ->
                val hexString = Integer.toHexString(0xFF and b.toInt())
                if (hexString.length == 1) sb.append("0").append(hexString)
                else sb.append(hexString)
            }
            return sb.toString()
        } catch (e: Exception) {
            return ""
        }

    }

    /**
     * 生成设备的 序列号
     */
    fun generateSequenceNo(): String {
        // Joins Configs.deviceId and the current epoch milliseconds with an underscore, so two
        // calls in the same millisecond give the same value.
        return "${Configs.deviceId}_${System.currentTimeMillis()}"
    }

    /**
     * 字符串position位置加空格
     */
    fun addSpace(string: String?, position: Int): String {
        if (string == null) return ""
        // Strings no longer than position + 1 are returned unchanged.
        if (position >= string.length - 1) return string
        val sb = StringBuilder()
        for (index in 0 until string.length) {
            // A space goes before every index that is a multiple of position; "12345678" with
            // position 4 gives "1234 5678".
            if (index > 0 && index % position == 0) sb.append(" ")
            sb.append(string[index])
        }
        return sb.toString()
    }

    fun addSpace4IdNo(string: String): String {
        var result = StringBuilder()
        for (index in 0 until string.length) {
            // Spaces before indexes 6 and 14 split an 18-character value into groups of 6, 8 and
            // 4.
            if (index == 6 || index == 14) {
                result.append(" ")
            }
            result.append(string[index])
        }
        return result.toString()
    }

    fun generateInCameraHintText(persons: List<Participants>): String {
        val roles = mutableSetOf<Int>()
        val filterList = arrayListOf<Participants>()
        persons.forEach {
            // Set.add returns false for a role already seen, so only the first participant of each
            // role is kept, in input order.
            if (roles.add(it.role)) filterList.add(it)
        }
        if (filterList.isEmpty()) return ""
        // With three distinct roles a fixed combined prompt is returned instead of the mapped role
        // names.
        if (filterList.size == 3) return "请投/被保人,销售人员同时出镜正对镜头"
        val stringBuilder = StringBuilder("请")
        filterList.forEach {
            stringBuilder.append("${MappingUtils.mapRole2String(it.role)},")
        }
        // Removes the comma after the last role name.
        stringBuilder.deleteCharAt(stringBuilder.length - 1)
        stringBuilder.append("同时出镜正对镜头")
        return stringBuilder.toString()
    }

    fun generateInCameraHintTextWithEnter(persons: List<Participants>): String {
        val roles = mutableSetOf<Int>()
        val filterList = arrayListOf<Participants>()
        persons.forEach {
            if (roles.add(it.role)) filterList.add(it)
        }
        if (filterList.isEmpty()) return ""
        // Same role filtering as generateInCameraHintText, but each part is placed on its own
        // line.
        if (filterList.size == 3) return "请投/被保人\n销售人员\n同时出镜\n正对镜头"
        val stringBuilder = StringBuilder("请")
        filterList.forEach {
            // No trailing character is removed here, because the closing text is meant to follow
            // the last newline.
            stringBuilder.append("${MappingUtils.mapRole2String(it.role)}\n")
        }
        stringBuilder.append("同时出镜\n正对镜头")
        return stringBuilder.toString()
    }

    fun createMultiPronMap(): Map<String, String> {
        val map = HashMap<String, String>()
        // Keys are the original phrases and values are their replacement text.
        map.put("百万行无忧", "百万形无忧")
        map.put("超e保2018", "超e保二零一八")
        map.put("太平真爱定期寿险2018", "太平真爱定期寿险二零一八")
        return map
    }

    fun stacktrace2String(ex: Exception): String {
        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        // The trace is printed into a StringWriter, so the returned text matches what
        // printStackTrace would print.
        ex.printStackTrace(printWriter)
        return writer.toString()
    }

    fun createDeviceInfo(): String {
        // Builds four labelled lines: OS release, brand, model and Configs.source.
        return "系统版本: ${Build.VERSION.RELEASE}\n" +
                "手机厂商: ${Build.BRAND}\n" +
                "手机型号: ${Build.MODEL}\n" +
                "系统来源: ${Configs.source}"
    }

    fun split4First(string: String?, splitSequence: String = " "): String? {
        val split: List<String>? = string?.split(splitSequence)
        // split on a non-null string always returns at least one element, so the else branch is
        // reached only for null input; "a b" gives "a", and text without the separator is returned
        // whole.
        return if (!(split.isNullOrEmpty())) split[0]
        else string
    }
}
