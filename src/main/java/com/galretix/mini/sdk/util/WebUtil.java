/*
 * Exposes a Java object to page JavaScript under a given name and also turns JavaScript on. It
 * works either on an Android WebView directly or, through reflection, on any other object that has
 * public getSettings and addJavascriptInterface methods, and errors are logged through BeidouLog
 * instead of thrown.
 */
package com.galretix.mini.sdk.util;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import com.galretix.mini.sdk.BeidouLog;

import java.lang.reflect.Method;

public class WebUtil {

    /**
     * Adds a JavaScript interface to a WebView or to any object exposing the same methods, via reflection.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public static void addJavascriptInterface(Object webView, Object object, String interfaceName) {
        // A real WebView takes the typed overload and skips reflection.
        if (webView instanceof WebView) {
            addJavascriptInterface((WebView) webView, object, interfaceName);
            return;
        }

        // A null webView throws on getClass here and is only logged.
        try {
            Class<?> clazz = webView.getClass();
            // A failure to enable JavaScript is ignored so that the interface is still registered.
            try {
                // enable JavaScript through the view's settings object
                Method getSettingMethod = clazz.getMethod("getSettings");
                Object result = getSettingMethod.invoke(webView);
                if (result != null) {
                    Method setJavaScriptEnabledMethod = result.getClass()
                        .getMethod("setJavaScriptEnabled", boolean.class);
                    setJavaScriptEnabledMethod.invoke(result, true);
                }
            } catch (Exception e) {
                // ignore
            }
            // getMethod finds only a public method taking exactly (Object, String); if there is
            // none, the exception is logged and nothing is added.
            Method method = clazz.getMethod("addJavascriptInterface", Object.class, String.class);
            method.invoke(webView, object, interfaceName);
        } catch (Exception e) {
            BeidouLog.printStackTrace(e);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public static void addJavascriptInterface(WebView webView, Object object, String interfaceName) {
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(object, interfaceName);
        } catch (Exception e) {
            BeidouLog.printStackTrace(e);
        }
    }

}
