/*
 * Defines the short property keys the SDK writes on events, their long-form names, and the
 * conversion between the two. convertProperties turns a flat event object into a top-level object
 * with nested "lib", "app" and "properties" objects, renaming keys through the map from
 * getLinkKeys. The four lookup tables are static, built on first call under the class lock, and
 * then shared by every caller. Because isSimplify returns false, the one-argument overloads always
 * take the converting path.
 */
package com.galretix.mini.sdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 预置属性字段类
 */
public final class BeidouEventConstant {

    // 事件动作类型
    public static final String EVENT_TYPE = "_type";
    /**
     * Renamed to "_event" by getLinkKeys, and kept at the top level by convertProperties because
     * getEventKeys contains it.
     */
    public static final String EVENT_NAME = "_e";
    public static final String EVENT_TIME = "_time";
    public static final String EVENT_FLUSH_TIME = "_flush_time";
    public static final String USER_ID = "_user_id";
    /**
     * Listed in both getEventKeys and the link map, so it stays at the top level but is renamed
     * "_unique_id".
     */
    public static final String USER_UNIQUE_ID = "_unq_id";
    /**
     * Still in getEventKeys but has no link entry, so it stays at the top level under this same
     * name.
     */
    @Deprecated
    public static final String EVENT_TRACK_ID = "_track_id";
    // 事件唯一标识
    public static final String EVENT_UUID = "_uuid";

    // 预置事件
    // 页面浏览
    public static final String EVENT_TYPE_PAGE_VIEW = "_app_pageview";
    @Deprecated
    public static final String EVENT_TYPE_LAUNCH = "_app_launch";
    @Deprecated
    public static final String EVENT_TYPE_CLOSE = "_app_close";
    // 页面浏览时长
    public static final String EVENT_TYPE_PAGE_STAY = "_app_pageview_stay";
    // 元素点击
    public static final String EVENT_TYPE_CLICK = "_app_click";
    // 注册
    public static final String EVENT_TYPE_SIGN_UP = "_sign_up";
    // 登入
    public static final String EVENT_TYPE_SIGN_IN = "_sign_in";
    // 注销
    public static final String EVENT_TYPE_SIGN_OUT = "_sign_out";

    // 预置事件属性
    // 页面别名
    public static final String PAGE_ALIAS = "page_alias";

    /**
     * In getEventAppKeys, so it moves into the "app" object as "_app_version"; APP_ID goes there
     * too but keeps its own name.
     */
    public static final String APP_VERSION = "_app_ver";

    public static final String PAGE_NAME = "_scr_n";
    @Deprecated
    public static final String APP_NAME = "_app_name";
    // 应用ID
    public static final String APP_ID = "_app_id";
    // 应用环境
    public static final String APP_ENV = "_env";
    /**
     * Not in any of the three key sets, so it lands in "properties", renamed "platform_type".
     */
    public static final String APP_PLATFORM = "_plt";
    // 系统版本
    public static final String DEVICE_OS_VERSION = "_os_ver";
    // 系统
    public static final String DEVICE_OS = "_os";

    // 安卓称谓
    public static final String APP_PLATFORM_NAME = "安卓";
    // 系统称谓
    public static final String DEVICE_OS_NAME = "Android";

    /**
     * This key, DEVICE_MODEL, PAGE_URL, PAGE_TITLE, NET_CARRIER and NET_WIFI have no link entry,
     * so convertKey returns them unchanged.
     */
    public static final String APP_FIRST_DAY = "_is_first_day";
    public static final String DEVICE_MODEL = "_model";
    public static final String DEVICE_MANUFACTURER = "_mft";
    public static final String PAGE_URL = "_url";

    public static final String PAGE_TITLE = "_title";

    public static final String DEVICE_SCREEN_HEIGHT = "_scr_h";
    public static final String DEVICE_SCREEN_WIDTH = "_scr_w";

    public static final String NET_CARRIER = "_carrier";
    public static final String NET_WIFI = "_wifi";
    public static final String NET_TYPE = "_net_t";

    public static final String EVENT_DURATION = "_ev_d";

    public static final String USER_SESSION_ID = "_session_id";

    public static final String EVENT_HYBRID_H5 = "_hy_h5";
    /**
     * The four LIB_ keys go into the "lib" object, and only LIB_VERSION is renamed there.
     */
    public static final String LIB_NAME = "_lib";
    public static final String LIB_VERSION = "_lib_v";
    public static final String LIB_METHOD = "_lib_method";
    public static final String LIB_DETAIL = "_lib_detail";

    // 控件ID
    public static final String ELEMENT_ID = "_ele_id";
    // 控件类型
    public static final String ELEMENT_TYPE = "_ele_t";
    // 控件文本
    public static final String ELEMENT_CONTENT = "_ele_ct";
    // 控件选择器
    public static final String ELEMENT_SELECTOR = "_ele_slt";
    // 控件路径
    public static final String ELEMENT_PATH = "_ele_p";
    // 控件元素全名称
    public static final String ELEMENT_NAME = "_ele_nm";
    // 控件位置
    public static final String ELEMENT_POSITION = "_ele_pst";
    // H5 与 APP 交互的 JS Bridge 的 window 变量名
    public static final String WEB_JS_BRIDGE = "BeidouMinData_Android_JS_Bridge";
    // 曝光事件
    public static final String APP_VIEW_EXPOSURE = "$AppViewExposure";

    /**
     * Long-form names used only as values of linkKeys and never as keys, so passing one to
     * convertKey returns it unchanged.
     */
    public static final String FULL_APP_VERSION = "_app_version";
    public static final String FULL_PAGE_NAME = "_screen_name";
    public static final String FULL_DEVICE_SCREEN_HEIGHT = "_screen_height";
    public static final String FULL_DEVICE_SCREEN_WIDTH = "_screen_width";
    public static final String FULL_DEVICE_OS_VERSION = "_os_version";
    public static final String FULL_DEVICE_MANUFACTURER = "_manufacturer";
    public static final String FULL_EVENT_DURATION = "_event_duration";
    public static final String FULL_NET_TYPE = "_network_type";
    public static final String FULL_EVENT_HYBRID_H5 = "_hybrid_h5";
    public static final String FULL_USER_UNIQUE_ID = "_unique_id";
    public static final String FULL_USER_SESSION_ID = "session_id";
    // 控件ID
    public static final String FULL_ELEMENT_ID = "_element_id";

    // 控件类型
    public static final String FULL_ELEMENT_TYPE = "_element_type";
    // 控件文本
    public static final String FULL_ELEMENT_CONTENT = "_element_content";
    // 控件选择器
    public static final String FULL_ELEMENT_SELECTOR = "_element_selector";
    // 控件路径
    public static final String FULL_ELEMENT_PATH = "_element_path";
    // 控件元素全名称
    public static final String FULL_ELEMENT_NAME = "_element_name";
    // 控件位置
    public static final String FULL_ELEMENT_POSITION = "_element_position";
    // 平台类型
    public static final String FULL_APP_PLATFORM = "platform_type";
    public static final String FULL_LIB_VERSION = "_lib_version";
    public static final String FULL_EVENT_NAME = "_event";
    public static final String FULL_EVENT_UUID = "uuid";
    public static final String FULL_EVENT_TYPE = "type";

    /**
     * Built by getEventKeys: keys that convertProperties keeps at the top level of its result.
     */
    private static Set<String> eventKeys;

    /**
     * Built by getEventLibKeys: keys moved into the nested "lib" object.
     */
    private static Set<String> eventLibKeys;

    /**
     * Built by getEventAppKeys: keys moved into the nested "app" object.
     */
    private static Set<String> eventAppKeys;

    /**
     * Built by getLinkKeys: maps each short key to its long-form name.
     */
    private static Map<String, String> linkKeys;

    /**
     * synchronized so that racing first calls build the map only once. Callers get the shared
     * mutable instance, so any change they make alters conversion for everyone.
     */
    public static synchronized Map<String, String> getLinkKeys() {
        if (linkKeys == null) {
            linkKeys = new HashMap<>();
            //  lib 属性
            linkKeys.put(LIB_VERSION, FULL_LIB_VERSION);
            //  设备属性
            linkKeys.put(DEVICE_SCREEN_WIDTH, FULL_DEVICE_SCREEN_WIDTH);
            linkKeys.put(DEVICE_SCREEN_HEIGHT, FULL_DEVICE_SCREEN_HEIGHT);
            linkKeys.put(DEVICE_OS_VERSION, FULL_DEVICE_OS_VERSION);
            linkKeys.put(DEVICE_MANUFACTURER, FULL_DEVICE_MANUFACTURER);
            // 网络类型
            linkKeys.put(NET_TYPE, FULL_NET_TYPE);
            // 用户属性
            linkKeys.put(USER_SESSION_ID, FULL_USER_SESSION_ID);
            linkKeys.put(USER_UNIQUE_ID, FULL_USER_UNIQUE_ID);
            // APP 属性
            linkKeys.put(APP_VERSION, FULL_APP_VERSION);
            linkKeys.put(APP_PLATFORM, FULL_APP_PLATFORM);

            linkKeys.put(EVENT_UUID, FULL_EVENT_UUID);
            linkKeys.put(EVENT_HYBRID_H5, FULL_EVENT_HYBRID_H5);
            linkKeys.put(EVENT_TYPE, FULL_EVENT_TYPE);
            linkKeys.put(EVENT_NAME, FULL_EVENT_NAME);
            linkKeys.put(EVENT_DURATION, FULL_EVENT_DURATION);
            linkKeys.put(PAGE_NAME, FULL_PAGE_NAME);

            // _ele_ 开头
            // 控件ID
            linkKeys.put(ELEMENT_ID, FULL_ELEMENT_ID);

            // 控件类型
            linkKeys.put(ELEMENT_TYPE, FULL_ELEMENT_TYPE);
            // 控件元素全名称
            linkKeys.put(ELEMENT_NAME, FULL_ELEMENT_NAME);
            // 控件路径
            linkKeys.put(ELEMENT_PATH, FULL_ELEMENT_PATH);
            // 控件选择器
            linkKeys.put(ELEMENT_SELECTOR, FULL_ELEMENT_SELECTOR);
            // 控件文本
            linkKeys.put(ELEMENT_CONTENT, FULL_ELEMENT_CONTENT);
            // 控件位置
            linkKeys.put(ELEMENT_POSITION, FULL_ELEMENT_POSITION);
        }
        return linkKeys;
    }

    /**
     * Event-level keys that convertProperties puts at the top level rather than under
     * "properties".
     */
    public static synchronized Set<String> getEventKeys() {
        if (eventKeys == null) {
            eventKeys = new HashSet<>();
            eventKeys.add(USER_ID);
            eventKeys.add(USER_UNIQUE_ID);
            eventKeys.add(EVENT_TRACK_ID);
            eventKeys.add(EVENT_TIME);
            eventKeys.add(EVENT_TYPE);
            eventKeys.add(EVENT_UUID);
            eventKeys.add(EVENT_FLUSH_TIME);
            eventKeys.add(EVENT_NAME);
        }
        return eventKeys;
    }

    public static synchronized Set<String> getEventLibKeys() {
        if (eventLibKeys == null) {
            eventLibKeys = new HashSet<>();
            eventLibKeys.add(LIB_NAME);
            eventLibKeys.add(LIB_VERSION);
            eventLibKeys.add(LIB_METHOD);
            eventLibKeys.add(LIB_DETAIL);
        }
        return eventLibKeys;
    }

    public static synchronized Set<String> getEventAppKeys() {
        if (eventAppKeys == null) {
            eventAppKeys = new HashSet<>();
            eventAppKeys.add(APP_ID);
            eventAppKeys.add(APP_VERSION);
        }
        return eventAppKeys;
    }

    /**
     * Delegates with isSimplify(), which is false, so every key in the link map gets renamed.
     */
    public static String convertKey(String key) {
        return convertKey(key, isSimplify());
    }

    /**
     * Example: "_scr_w" with simplify false becomes "_screen_width". A null key, an unmapped key
     * such as "_model", or any key with simplify true comes back unchanged.
     */
    public static String convertKey(String key, boolean simplify) {
        if (key != null && !simplify) {
            String value = getLinkKeys().get(key);
            if (value != null) {
                return value;
            }
        }
        return key;
    }

    public static JSONObject convertProperties(JSONObject properties) {
        return convertProperties(properties, isSimplify());
    }

    /**
     * Returns the input itself when it is null or simplify is true; otherwise builds a new object
     * and leaves the input untouched. Example:
     * {"_e":"x","_lib":"Android","_app_id":"a","_scr_w":1080,"data":{"_scr_n":"Main"}} becomes
     * {"_event":"x","lib":{"_lib":"Android"},"app":{"_app_id":"a"},"properties":{"_screen_width":1080,"_screen_name":"Main"}}.
     */
    public static JSONObject convertProperties(JSONObject properties, boolean simplify) {
        if (properties == null || simplify) {
            return properties;
        }
        JSONObject result = new JSONObject();
        JSONObject libProperties = new JSONObject();
        JSONObject appProperties = new JSONObject();
        JSONObject otherProperties = new JSONObject();
        Set<String> lprops = getEventKeys();
        Set<String> libKeys = getEventLibKeys();
        Set<String> appKeys = getEventAppKeys();
        try {
            Iterator<String> jsonKeys = properties.keys();
            while (jsonKeys.hasNext()) {
                String key = jsonKeys.next();
                Object value = properties.get(key);
                // The three sets share no key, so the order of these checks decides nothing. Keys
                // outside all three fall through to the "data" and default branches.
                if (lprops.contains(key)) {
                    result.put(convertKey(key, false), value);
                } else if (libKeys.contains(key)) {
                    libProperties.put(convertKey(key, false), value);
                } else if (appKeys.contains(key)) {
                    appProperties.put(convertKey(key, false), value);
                } else if (TextUtils.equals("data", key) && value instanceof JSONObject) {
                    JSONObject data = (JSONObject) value;
                    Iterator<String> dataKeys = data.keys();
                    while (dataKeys.hasNext()) {
                        String dataKey = dataKeys.next();
                        Object dataValue = data.get(dataKey);
                        otherProperties.put(convertKey(dataKey), dataValue);
                    }
                } else {
                    otherProperties.put(convertKey(key), value);
                }
            }
            // The three nested objects are added even when they are empty.
            result.put("lib", libProperties);
            result.put("app", appProperties);
            result.put("properties", otherProperties);
        } catch (Exception e) {
            BeidouLog.printStackTrace(e);
        }

        return result;
    }

    /**
     * Hard-coded false, so the converting path is the only one the one-argument overloads take.
     */
    public static boolean isSimplify() {
        return false;
    }

}
