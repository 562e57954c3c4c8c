/*
 * Callback that returns custom properties as a JSONObject and may throw JSONException.
 */
package com.galretix.mini.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控件浏览或点击自定义属性
 */

public interface BeidouObjectCollectProperties {
    JSONObject getBeidouTrackProperties() throws JSONException;
}
