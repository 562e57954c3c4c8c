/*
 * Registered through WebSocketManager.addListener, which skips duplicates. The manager never reads
 * param, and in onMessage it passes null as data.
 */
package com.evletix.life.tpsl_sdk.record.websocket;

import com.evletix.life.tpsl_sdk.record.websocket.response.ErrorResponse;

/**
 * 长连接回调，所有方法都是空实现，按需重写；回调都在主线程执行。
 * param 由使用方设置，用来标记该监听当前对应的业务数据（如当前步骤）。
 */
public class SimpleListener {

    /**
     * The value is untyped, so readers must cast it back themselves.
     */
    private Object param;

    public SimpleListener() {
    }

    /** 连接成功 */
    public void onConnected() {
    }

    /** 收到文本消息 */
    public <T> void onMessage(String message, T data) {
    }

    /** 发送数据失败（如尚未连接） */
    public void onSendDataError(ErrorResponse errorResponse) {
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }
}
