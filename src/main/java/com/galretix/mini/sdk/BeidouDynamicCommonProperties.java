/*
 * Supplies properties that are computed anew each time they are read.
 */
package com.galretix.mini.sdk;

import org.json.JSONObject;

/**
 * 动态公共属性：每次触发事件时读取，加入事件属性
 */
public interface BeidouDynamicCommonProperties {
    JSONObject getDynamicCommonProperties();
}
