/*
 * Keeps one OkHttp WebSocket at a time and relays its events to SimpleListeners on the main thread
 * through mainHandler. start opens the first socket. When a socket closes or fails,
 * scheduleReconnect clears it and posts reconnectRunnable a second later, until reconnectFrequency
 * consecutive retries are used. webSocket, connected, destroyed and reconnectCount are guarded by
 * the instance lock, and the callbacks compare their socket with webSocket to ignore superseded
 * ones. destroy ends the manager for good.
 */
package com.evletix.life.tpsl_sdk.record.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evletix.life.tpsl_sdk.record.websocket.response.ErrorResponse;
import com.evletix.life.tpsl_sdk.service.Https;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 一条长连接（OkHttp WebSocket）：连接、断线重连（最多 reconnectFrequency 次）、发送文本，
 * 并把连接成功、收到消息、发送失败分发给监听，回调都在主线程。
 */
public class WebSocketManager {

    private static final String TAG = "websocket";
    private static final long RECONNECT_DELAY_MS = 1000;

    private final String key;
    private final WebSocketSetting setting;
    private final List<SimpleListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A readTimeout of 0 disables OkHttp's read timeout, so an idle long-lived connection is not
     * dropped for silence.
     */
    private final OkHttpClient client;

    private WebSocket webSocket;
    private boolean connected = false;
    private boolean destroyed = false;
    private int reconnectCount = 0;

    /**
     * Kept in a field so destroy can cancel a pending retry with removeCallbacks.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    WebSocketManager(String key, WebSocketSetting setting) {
        this.key = key;
        this.setting = setting;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(setting.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .sslSocketFactory(Https.createSSLSocketFactory())
                .hostnameVerifier(Https.createHostnameVerifier())
                .build();
    }

    /** 开始连接 */
    public synchronized void start() {
        // A non-null webSocket means a socket is already open or opening, so a second start is
        // ignored.
        if (destroyed || webSocket != null) {
            return;
        }
        reconnectCount = 0;
        connect();
    }

    private synchronized void connect() {
        if (destroyed) {
            return;
        }
        Request.Builder builder = new Request.Builder().url(setting.getConnectUrl());
        Map<String, String> headers = setting.getHttpHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        // Replacing webSocket here makes any older socket stale for the identity checks in the
        // callbacks.
        webSocket = client.newWebSocket(builder.build(), new Callback());
    }

    /** 发送文本；未连接时通过 onSendDataError 通知 */
    public void send(String text) {
        WebSocket socket;
        boolean isConnected;
        synchronized (this) {
            socket = webSocket;
            isConnected = connected;
        }
        if (socket == null || !isConnected) {
            dispatchSendError(new ErrorResponse(ErrorResponse.ERROR_NO_CONNECT, "not connected", text));
            return;
        }
        // OkHttp's send returns false when the socket is closing or its outgoing queue is full,
        // and the text is then not sent.
        if (!socket.send(text)) {
            dispatchSendError(new ErrorResponse(ErrorResponse.ERROR_SEND_REJECTED, "send rejected", text));
        }
    }

    public void addListener(SimpleListener listener) {
        // Checking contains before add stops a listener from being registered, and so called,
        // twice per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SimpleListener listener) {
        listeners.remove(listener);
    }

    /** 断开连接，不再重连，移除所有监听 */
    public void destroy() {
        WebSocket socket;
        synchronized (this) {
            destroyed = true;
            connected = false;
            socket = webSocket;
            webSocket = null;
        }
        // Cancels a queued retry; a retry that is already running stops at the destroyed check in
        // connect.
        mainHandler.removeCallbacks(reconnectRunnable);
        listeners.clear();
        if (socket != null) {
            socket.close(1000, null);
        }
        WebSocketHandler.remove(key, this);
        // Once its executor is shut down, the client cannot connect again, so a destroyed manager
        // is not reused; WebSocketHandler makes a new one.
        client.dispatcher().executorService().shutdown();
    }

    private void dispatchSendError(final ErrorResponse error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SimpleListener listener : new ArrayList<>(listeners)) {
                    listener.onSendDataError(error);
                }
            }
        });
    }

    private void scheduleReconnect(WebSocket failed) {
        synchronized (this) {
            // Reached from onClosed and onFailure; only the current socket triggers a retry.
            if (destroyed || failed != webSocket) {
                return;
            }
            connected = false;
            webSocket = null;
            // Example with reconnectFrequency 10: the first drop sets the count to 1, and after
            // ten failed retries the eleventh drop stops here. webSocket is left null, so a later
            // start can connect again.
            if (reconnectCount >= setting.getReconnectFrequency()) {
                Log.d(TAG, "reconnect limit reached");
                return;
            }
            reconnectCount++;
        }
        mainHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
    }

    private class Callback extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (WebSocketManager.this) {
                // A socket that opens after destroy, or after being replaced, is closed instead of
                // reported.
                if (destroyed || socket != webSocket) {
                    socket.close(1000, null);
                    return;
                }
                connected = true;
                // A successful open resets the retry budget, so the limit counts consecutive
                // failures only.
                reconnectCount = 0;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (SimpleListener listener : new ArrayList<>(listeners)) {
                        listener.onConnected();
                    }
                }
            });
        }

        @Override
        public void onMessage(WebSocket socket, final String text) {
            if (destroyed || socket != webSocket) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (SimpleListener listener : new ArrayList<>(listeners)) {
                        // The data argument is always null here; listeners get only the raw text.
                        listener.onMessage(text, null);
                    }
                }
            });
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the server's close with normal closure 1000; the close completes in
            // onClosed, which schedules the retry.
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            scheduleReconnect(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            Log.d(TAG, "websocket failure: " + t);
            scheduleReconnect(socket);
        }
    }
}
