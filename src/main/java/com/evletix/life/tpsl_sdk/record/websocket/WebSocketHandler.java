/*
 * Keeps at most one WebSocketManager per key in a static map guarded by the class lock; a manager
 * unregisters itself through remove when destroyed.
 */
package com.evletix.life.tpsl_sdk.record.websocket;

import java.util.HashMap;
import java.util.Map;

/**
 * 按 key 创建并保存长连接管理器。
 */
public final class WebSocketHandler {

    private static final Map<String, WebSocketManager> MANAGERS = new HashMap<>();

    private WebSocketHandler() {
    }

    /**
     * 创建一个新的长连接管理器（尚未连接，需调用 start()）。同一个 key 已有的管理器会先被销毁。
     */
    public static synchronized WebSocketManager initGeneralWebSocket(String key, WebSocketSetting setting) {
        WebSocketManager old = MANAGERS.remove(key);
        if (old != null) {
            old.destroy();
        }
        WebSocketManager manager = new WebSocketManager(key, setting);
        MANAGERS.put(key, manager);
        return manager;
    }

    static synchronized void remove(String key, WebSocketManager manager) {
        // This identity check means that destroying an old manager never evicts a newer one
        // registered under the same key.
        if (MANAGERS.get(key) == manager) {
            MANAGERS.remove(key);
        }
    }
}
