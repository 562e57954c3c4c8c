package com.galretix.mini.sdk;

import android.util.Log;

/**
 * Log 日志类
 */
public class BeidouLog {

    /**
     * Both flags start false, so nothing is printed until setDebug or setEnableLog is called.
     */
    private static boolean debug;
    private static boolean enableLog;

    /**
     * 调试模式输出普通信息
     *
     * @param tag Log tag
     * @param msg Log msg
     */
    public static void d(String tag, String msg) {
        // The d methods depend only on debug, and the i methods only on enableLog.
        if (debug) {
            info(tag, msg, null);
        }
    }

    /**
     * 调试模式输出异常信息
     *
     * @param tag Log tag
     * @param msg Log msg
     * @param tr Exception e
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (debug) {
            info(tag, msg, tr);
        }
    }

    /**
     * 日志输出普通信息
     *
     * @param tag Log tag
     * @param msg Log msg
     */
    public static void i(String tag, String msg) {
        if (enableLog) {
            info(tag, msg, null);
        }
    }

    /**
     * 日志输出异常信息
     *
     * @param tag Log tag
     * @param tr Exception e
     */
    public static void i(String tag, Throwable tr) {
        if (enableLog) {
            info(tag, "", tr);
        }
    }

    /**
     * 日志输出异常信息
     *
     * @param tag Log tag
     * @param msg Log msg
     * @param tr Exception e
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (enableLog) {
            info(tag, msg, tr);
        }
    }

    /**
     * 输出信息
     *
     * @param tag Log tag
     * @param msg Log msg
     * @param tr Exception e
     */
    public static void info(String tag, String msg, Throwable tr) {
        // info prints regardless of either flag. Any exception from Log.i is handled here and does
        // not reach the caller.
        try {
            Log.i(tag, msg, tr);
        } catch (Exception e) {
            BeidouLog.printStackTrace(e);
        }
    }

    /**
     * 打印异常信息
     *
     * @param e Exception
     */
    public static void printStackTrace(Exception e) {
        // Prints only when logging is enabled and the exception is non-null.
        if (e != null && enableLog) {
            e.printStackTrace();
        }
    }

    /**
     * 设置 SDK 是否调试模式
     *
     * @param isDebug 是否是调试模式
     */
    static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    /**
     * 是否具有打印日志的权限
     *
     * @param isLog 是否日志打印
     */
    static void setEnableLog(boolean isLog) {
        enableLog = isLog;
    }

    /**
     * 判断是否具有打印日志的权限
     *
     * @return boolean 日志打印权限
     */
    static boolean isLogEnabled() {
        return enableLog;
    }

}
