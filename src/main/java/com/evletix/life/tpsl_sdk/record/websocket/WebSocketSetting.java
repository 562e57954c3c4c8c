/*
 * Plain mutable settings read by WebSocketManager. The URL and headers are read on every connect
 * attempt, the timeout once when the OkHttp client is built, and the reconnect count each time a
 * connection drops.
 */
package com.evletix.life.tpsl_sdk.record.websocket;

import java.util.Map;

/**
 * 长连接配置：地址、连接超时（毫秒）、断线重连次数、握手请求头。
 */
public class WebSocketSetting {

    private String connectUrl;
    private int connectTimeout = 10000;
    /**
     * This is the number of retries without a successful open before reconnecting stops; zero
     * means a drop is never retried.
     */
    private int reconnectFrequency = 10;
    private Map<String, String> httpHeaders;

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReconnectFrequency() {
        return reconnectFrequency;
    }

    public void setReconnectFrequency(int reconnectFrequency) {
        this.reconnectFrequency = reconnectFrequency;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }
}
