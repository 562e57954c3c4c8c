/*
 * Text and number helpers used across the SDK: prefix matching, trimming to a tail length,
 * byte-to-megabyte formatting, splitting long text into chunks that end at a "。" boundary, and
 * converting 0..100 percentages to capped ints or 0..1 floats. splitWithLength depends on
 * findLastWithMaxLength to choose each cut point.
 */
package com.evletix.life.tpsl_sdk.extensions

import java.text.DecimalFormat

fun String.matchWithPrefix(prefixList: List<String>): Boolean {
    for (prefix in prefixList) {
        if (this.startsWith(prefix)) {
            return true
        }
    }
    return false
}

/**
 * 强制转换为指定长度
 */
@JvmName("normalize2SpecLengthOf")
fun normalize2SpecLength(text: String, specLength: Int) = text.normalize2SpecLength(specLength)

/**
 * Keeps the last specLength characters, not the first: "123456" with 4 gives "3456"; shorter
 * strings come back unchanged.
 */
fun String.normalize2SpecLength(specLength: Int): String {
    var result = this
    if (result.length > specLength) {
        result = result.substring(result.length - specLength)
    }
    return result
}


fun Long.toMB(): String {
    val decimalFormat = DecimalFormat("#.##")
    // Divides by 1024 twice and keeps at most two decimals: 1572864 gives "1.5".
    return decimalFormat.format(this.toDouble() / 1024 / 1024)
}

/**
 * 为0时返回空字符串，否则返回数字字符串
 */
fun Int.thisOrEmpty(): String {
    if (this == 0) return ""
    return this.toString()
}

/**
 * 最大长度切割 且 指定位置
 */
fun String.findLastWithMaxLength(splitChar: String = "。", maxLength: Int = 500): Int {
    // Strings shorter than maxLength report -1 so they are kept whole; longer ones return the last
    // splitChar index, or -1 if there is none.
    if (this.length < maxLength) {
        return -1
    }
    return this.lastIndexOf(splitChar)
}

fun String.splitWithLength(splitLength: Int = 500): ArrayList<String> {
    val strList = arrayListOf<String>()
    if (this.isEmpty()) {
        return strList
    }
    var startIndex = 0
    while (startIndex < this.length) {
        val endIndex = startIndex + splitLength
        // The final window may be shorter than splitLength; findLastWithMaxLength then returns -1
        // and the window is kept whole.
        val originSubStrForIndex = if (endIndex <= this.length) {
            this.substring(startIndex, endIndex)
        } else {
            this.substring(startIndex)
        }
        // 指定位置
        val specLengthIndex = originSubStrForIndex.findLastWithMaxLength(maxLength = splitLength)
        if (specLengthIndex >= 0) {
            // Cuts just after the last "。": with splitLength 5, "ab。cdefg" yields "ab。" and then
            // "cdefg".
            val newEndIndex = specLengthIndex + startIndex + 1
            val finalSubString = this.substring(startIndex, newEndIndex)
            strList.add(finalSubString)
            startIndex = newEndIndex
        } else {
            startIndex += originSubStrForIndex.length
            strList.add(originSubStrForIndex)
        }
    }
    return strList
}

/**
 * 奇数减一转换为偶数
 */
fun Int.toEven(): Int {
    // Negative odd values also go down, so -3 becomes -4.
    if (this % 2 != 0) {
        return this - 1
    }
    return this
}

/**
 * 数组拼接成字符串
 */
fun <T> ArrayList<T>.toEntireString(): String {
    val builder = StringBuilder()
    this.forEach { item ->
        builder.append(item)
    }
    return builder.toString()
}

/**
 * 比例转换
 */
@JvmName("normalizeOf")
fun normalize(value: Int) = value.normalize()

fun Int.normalize(): Int {
    // Only the upper bound is capped; values below 0 pass through.
    if (this > 100) {
        return 100
    }
    return this
}

@JvmName("normalize2FloatOf")
fun normalize2Float(value: Int) = value.normalize2Float()

fun Int.normalize2Float(): Float {
    // Maps a percentage to a fraction: 50 gives 0.5.
    return (this.toFloat() / 100)
}
