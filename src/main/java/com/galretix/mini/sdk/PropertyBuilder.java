/*
 * Collects string key-value pairs into one JSONObject through chained append calls.
 */
package com.galretix.mini.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件属性构造器
 */
public final class PropertyBuilder {

    private final JSONObject jsonObject = new JSONObject();

    private PropertyBuilder() {
    }

    public static PropertyBuilder newInstance() {
        return new PropertyBuilder();
    }

    /**
     * A null value removes the key, as JSONObject.put does.
     */
    public PropertyBuilder append(String key, String value) {
        // A JSONException from put is logged and the pair is skipped, so the chain never throws.
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            BeidouLog.printStackTrace(e);
        }
        return this;
    }

    /**
     * Returns the builder's own object, so later appends also show up in it.
     */
    public JSONObject toJSONObject() {
        return jsonObject;
    }
}
