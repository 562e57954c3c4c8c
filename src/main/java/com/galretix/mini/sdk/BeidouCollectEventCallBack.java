package com.galretix.mini.sdk;

import org.json.JSONObject;

/**
 * 事件回调：每个事件入队前调用，可修改事件属性或拦截事件
 */
public interface BeidouCollectEventCallBack {
    /**
     * @param eventName       事件名称
     * @param eventProperties 事件属性（可在此修改）
     * @return true 继续采集该事件，false 丢弃
     */
    boolean onCollectEvent(String eventName, JSONObject eventProperties);
}
