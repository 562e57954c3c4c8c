package com.evletix.life.tpsl.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app's SharedPreferences file opened by initSP and wraps its reads and writes.
 * Until initSP is called, reads give the default and writes are dropped.
 */
public class AppSPBase {

    private static SharedPreferences sp;

    protected AppSPBase() {
    }

    public static void initSP(Context context, String name) {
        sp = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        if (sp == null) return defValue;
        return sp.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        if (sp == null) return;
        sp.edit().putString(key, value).apply();
    }

    public static boolean remove(String key) {
        if (sp == null) return false;
        return sp.edit().remove(key).commit();
    }
}
