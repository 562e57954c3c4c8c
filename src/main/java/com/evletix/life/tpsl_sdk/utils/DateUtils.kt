/*
 * Date helpers: timestamp conversions pinned to GMT+08:00, a seconds-to countdown formatter, and
 * age calculation. Age calculation parses dates with the device's default time zone. Each call
 * builds a new SimpleDateFormat, so no formatter is shared between calls.
 */
package com.evletix.life.tpsl_sdk.utils

import android.annotation.SuppressLint

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {

    const val FORMAT_DATE_yyyyMMdd = "yyyy-MM-dd"

    /**
     * 时间转时间戳
     */
    @SuppressLint("SimpleDateFormat")
    fun date2Timestamp(date: String?): Long {
        // A null input, or text that does not match the pattern, yields 0.
        if (date == null) {
            return 0
        }
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf.timeZone = TimeZone.getTimeZone("GMT+08:00")
            // With a ParsePosition, parse returns null instead of throwing on mismatch. The
            // resulting exception on .time is caught above and turned into 0. Text after a valid
            // prefix is ignored.
            return sdf.parse(date, ParsePosition(0)).time
        } catch (e: Exception) {
        }
        return 0
    }

    /**
     * 时间戳转时间
     */
    @SuppressLint("SimpleDateFormat")
    fun timestamp2Date(timeStamp: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT+08:00")
        return simpleDateFormat.format(Date(timeStamp))
    }

    /**
     * 时间戳转时间
     */
    fun timestamp2Date(timeStamp: Long, datePattern: String): String {
        // The caller's pattern is not checked, so an invalid pattern throws from the constructor
        // to the caller.
        val simpleDateFormat = SimpleDateFormat(datePattern)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT+08:00")
        return simpleDateFormat.format(Date(timeStamp))
    }

    /**
     * 秒数转换成倒计时
     *
     * @param time
     * @return
     */
    fun time2CountDown(time: Long): String {
        // 秒
        val conSecond = time % 60
        // 分
        val conMinute = time / 60 % 60
        // Hours do not wrap at 24. E.g. 3725 gives 5 seconds, 2 minutes and 1 hour, so "01:02:05";
        // 90000 gives "25:00:00".
        val conHour = time / (60 * 60)
        var second = conSecond.toString()
        var minute = conMinute.toString()
        val hour = conHour.toString()
        if (conSecond < 10) {
            second = "0$conSecond"
        }
        if (conMinute < 10) {
            minute = "0$conMinute"
        }
        return if (conHour < 10) {
            "0" + conHour + ":" + minute + ":" + second
        } else {
            "$conHour:$minute:$second"
        }
    }

    /**
     * 获取年龄
     */
    fun getAge(date: String?): Int {
        return getAge(date, FORMAT_DATE_yyyyMMdd)
    }

    /**
     * An unparseable or null date makes parse return null, so the age is -1. The reference is the
     * current moment.
     */
    fun getAge(date: String?, datePattern: String?): Int {
        return getAge(parse(date, datePattern), Date())
    }

    /**
     * Returns -1 for a null argument or when date1 is after date2. Otherwise it takes the year
     * difference and subtracts one if the anniversary has not come yet. E.g. a difference of 30
     * years, same month, day2 19 and day1 20 gives 29.
     */
    fun getAge(date1: Date?, date2: Date?): Int {
        if (date1 == null || date2 == null) return -1
        val cal1 = Calendar.getInstance()
        cal1.clear()
        cal1.time = date1
        val cal2 = Calendar.getInstance()
        cal2.clear()
        cal2.time = date2
        if (cal1.after(cal2)) {
            return -1
        }
        val year1 = cal1[Calendar.YEAR]
        val month1 = cal1[Calendar.MONTH]
        val day1 = cal1[Calendar.DAY_OF_MONTH]
        val year2 = cal2[Calendar.YEAR]
        val month2 = cal2[Calendar.MONTH]
        val day2 = cal2[Calendar.DAY_OF_MONTH]
        var years = year2 - year1
        if (if (month2 == month1) day2 < day1 else month2 < month1) {
            years--
        }
        return years
    }

    /**
     * A null or mismatching date string is caught here and returns null after printing the trace.
     * The formatter is built outside the try, so a bad or null pattern still throws to the caller.
     */
    private fun parse(date: String?, datePattern: String?): Date? {
        val dateFormat = SimpleDateFormat(datePattern)
        var result: Date?
        try {
            result = dateFormat.parse(date)
        } catch (e: Exception) {
            e.printStackTrace()
            result = null
        }
        return result
    }

    /**
     * Formats with the device's default locale.
     */
    fun format(date: Date?, pattern: String?): String? {
        return format(date, pattern, Locale.getDefault())
    }

    /**
     * A null date returns an empty string, never null.
     */
    fun format(date: Date?, pattern: String?, locale: Locale?): String? {
        if (date == null) {
            return ""
        }
        return SimpleDateFormat(pattern, locale).format(date)
    }
}
