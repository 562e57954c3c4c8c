/*
 * Declares the public surface of an event-collection SDK: recording named and timed events,
 * identifying users, attaching common and per-view properties, setting when and where queued data
 * is uploaded, and hooking WebViews. It holds no state or logic, so every behavior comes from an
 * implementing class.
 */
package com.galretix.mini.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public interface IBeidouAPI  {

    void flushSync();

    void flush();

    void collect(String eventName);

    void collect(String eventName, JSONObject properties);

    /**
     * Both collectTimer overloads are marked deprecated, so callers get deprecation warnings;
     * collectTimerBegin below has the same two parameter lists.
     */
    @Deprecated
    void collectTimer(String eventName);

    @Deprecated
    void collectTimer(String eventName, TimeUnit timeUnit);

    /**
     * Returns a String, and the pause, resume, removeTimer and two-argument end methods each take
     * a String parameter named timerId.
     */
    String collectTimerStart(String eventName);

    void collectTimerResume(String timerId);

    void collectTimerPause(String timerId);

    void collectTimerEnd(String timerId, JSONObject properties);

    void collectTimerBegin(String eventName);

    void collectTimerBegin(String eventName, TimeUnit timeUnit);

    /**
     * collectTimerEnd is overloaded by argument count: this one-argument form takes an event name,
     * while the two-argument form takes a timer id, so a timer id passed here without properties
     * reaches the event-name form.
     */
    void collectTimerEnd(String eventName);

    void collectViewAppClick(View view);

    void collectViewAppClick(View view, JSONObject properties);

    /**
     * The three collectViewScreen overloads are chosen by the argument's static type: an Activity
     * held in an Object variable reaches the Object form, and a bare null literal is ambiguous
     * between the JSONObject and Activity forms and does not compile.
     */
    void collectViewScreen(JSONObject properties);

    void collectViewScreen(Object object);

    void collectViewScreen(android.app.Activity activity);

    void signUp();

    void signUp(String newDistinctId, JSONObject properties);

    void signIn(String loginId);

    void signIn(String newDistinctId, JSONObject properties);

    void signOut();

    void signOut(JSONObject properties);

    void startCollectThread();

    void closeCollectThread();

    /**
     * 设置 App 端事件触发最大时间间隔
     *
     * @param sessionIntervalTime 时间间隔
     */
    void setSessionIntervalTime(int sessionIntervalTime);

    /**
     * 设置最大的缓存日志数量
     *
     * @param maxCacheSize 缓存数量
     */
    void setMaxCacheSize(long maxCacheSize);

    /**
     * 获取 AnonymousId
     *
     * @return 返回 AnonymousId
     */
    String getAnonymousId();

    /**
     * 重置设备 ID
     */
    @Deprecated
    void resetAnonymousId();

    /**
     * 获取用户的 loginId
     */
    String getLoginId();

    String getDistinctId();


    JSONObject getPresetProperties();

    void deleteAll();


    /**
     * 设置数据上报规则
     *
     * @param dataRule 发送网络的规则
     */
    void setPushDataRule(int dataRule);

    void setPushDataIntervalTime(int pushDelay);

    int getPushDataIntervalTime();

    void setPushQueueSize(int pushSize);

    int getPushQueueSize();

    long getMaxCacheSize();

    void collectEventFromH5(String eventInfo, boolean isCheckFromH5);

    void collectEventFromH5(String eventInfo);

    void openLog(boolean logEnable);

    /**
     * 设置事件回调
     *
     * @param eventCallback 回调
     */
    void setCollectEventCallBack(BeidouCollectEventCallBack eventCallback);


    String getMainProcessName();

    /**
     * The SuppressLint names match the Android Lint checks for enabling JavaScript and adding a
     * JavaScript interface to a WebView; each inject method carries the same pair.
     */
    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    void injectWebView(WebView webView);

    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    void injectWebView(WebView webView, boolean isSupportJellyBean);

    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    void injectWebView(WebView webView, JSONObject properties, boolean isSupportJellyBean, boolean openDebugAlert);

    // 公共属性

    /**
     * 设置公共属性。触发事件时，会附带这些属性。
     *
     * @param commonProperties 公共属性参数
     */
    void setCommonProperties(JSONObject commonProperties);

    /**
     * 移除某个公共属性
     *
     * @param property 待移除公共属性的属性名
     */
    void removeCommonProperty(String property);

    /**
     * 获取公共属性。
     *
     * @return 已设置的公共属性
     */
    JSONObject getCommonProperties();
    /*
     * 清除公共属性
     */

    void clearAllCommonProperties();

    /**
     * 注册动态公共属性。触发事件时，会获取该属性，并添加到事件属性中
     *
     * @param eventDynamicCommonProperties 事件公共属性
     */
    void setEventDynamicCommonProperties(BeidouDynamicCommonProperties eventDynamicCommonProperties);

    /**
     * 设置 View 所属的 Activity
     *
     * @param view       view
     * @param activity   View 所属的 activity
     */
    void setViewActivity(View view, android.app.Activity activity);

    void setViewFragmentName(View view, String fragmentName);

    /**
     * setViewID is also chosen by static type: View and Dialog are unrelated classes, so a bare
     * null first argument is ambiguous, and a Dialog typed as Object reaches the Object overload.
     */
    void setViewID(View view, String viewID);

    void setViewID(Dialog dialog, String viewID);

    void setViewID(Object view, String viewID);

    void setViewProperties(View view, JSONObject properties);

    void ignoreView(View view);

    void ignoreView(View view, boolean ignore);

    void removeTimer(String timerId);

    void clearCollectTimer();

    /**
     * The X5 overloads take Object, so any reference compiles here; nothing in the signature
     * limits it to a web view class.
     */
    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    void injectX5WebView(Object x5WebView);

    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    void injectX5WebView(Object x5WebView, boolean isSupportJellyBean);

    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    void injectX5WebView(Object x5WebView, JSONObject properties, boolean isSupportJellyBean, boolean openDebugAlert);
    /**
     * 设置根域名
     *
     * @param uploadServerUrl url
     */
    void setUploadServerUrl(String uploadServerUrl);

    /**
     * 设置数据上报环境
     *
     * @param environment 数据上报环境
     */
    void setUploadEnvironment(String environment);

    void setSSLSocketFactory(SSLSocketFactory sslSocketFactory);
}
