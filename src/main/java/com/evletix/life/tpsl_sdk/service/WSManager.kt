/*
 * Singleton that holds one WebSocket connection and forwards its connect and message events to a
 * single caller-set listener. The connection settings, including a Basic Authorization header
 * built from Configs.clientId and Configs.clientSecret, are set once in init. start() discards any
 * previous socket and opens a new one under a random UUID key. destroy() marks the manager
 * destroyed so that late callbacks are dropped.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.record.websocket.SimpleListener
import com.evletix.life.tpsl_sdk.record.websocket.WebSocketHandler
import com.evletix.life.tpsl_sdk.record.websocket.WebSocketManager
import com.evletix.life.tpsl_sdk.record.websocket.WebSocketSetting
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.StringUtils

import java.util.UUID

class WSManager private constructor() {

    private var manager: WebSocketManager? = null

    private var isDestroyed = false

    private var setting: WebSocketSetting

    private var webListener: SimpleListener?=null

    init {
        val decodeInfo: String = StringUtils.decode2Base64((Configs.clientId + ":" + Configs.clientSecret).toByteArray())

        setting = WebSocketSetting()
        setting.connectUrl = Configs.wsUrl
        setting.connectTimeout = 10000
        setting.reconnectFrequency = 10
        setting.httpHeaders = mapOf(
                "Authorization" to "Basic $decodeInfo"
        )
    }

    private fun createWebSocket() {
        // The old socket is destroyed before it is replaced, so repeated start() calls keep only
        // one live connection. isDestroyed is reset so that a manager restarted after destroy()
        // forwards events again.
        manager?.destroy()
        manager = WebSocketHandler.initGeneralWebSocket(UUID.randomUUID().toString(), setting)
        isDestroyed = false
        manager?.addListener(object : SimpleListener() {
            override fun onConnected() {
                // webListener is read when the callback fires, so setListener can be called before
                // or after start().
                if (isDestroyed) return
                webListener?.onConnected()
            }

            override fun <T> onMessage(message: String?, data: T) {
                if (isDestroyed) return
                webListener?.onMessage(message, data)
            }
        })

    }

    /**
     * Replaces any earlier listener, so only the most recent one receives events.
     */
    fun setListener(listener: SimpleListener) {
        webListener = listener
    }
    fun removeListener(listener: SimpleListener) {
        if (webListener === listener) webListener = null
        manager?.removeListener(listener)
    }
    fun start() {
        createWebSocket()
        manager?.start()
    }

    fun destroy() {
        isDestroyed = true
        manager?.destroy()
        manager = null
    }

    fun send(message: String) {
        manager?.send(message)
    }

    companion object {

        val instance: WSManager
            get() = Holder.holder
    }

    private object Holder {
        val holder = WSManager()
    }
}
