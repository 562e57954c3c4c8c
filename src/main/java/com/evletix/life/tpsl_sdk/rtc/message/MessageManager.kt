/*
 * Builds SubmitMessageRequest objects stamped with a sender ID and room ID stored once on the
 * single shared instance. Call init first: reading the lateinit userId before it is set throws
 * UninitializedPropertyAccessException.
 */
package com.evletix.life.tpsl_sdk.rtc.message

import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest

class MessageManager private constructor() {

    private lateinit var userId: String
    private var roomId = 0

    fun init(userId: String, roomId: Int) {
        this.userId = userId
        this.roomId = roomId
    }

    /**
     * Each request gets the current epoch milliseconds as its timestamp, and "to" defaults to "*".
     */
    fun createMessageRequest(messageBody: Any?, messageType: String, to: String = "*"): SubmitMessageRequest {
        return SubmitMessageRequest(
            userId,
            to,
            roomId,
            System.currentTimeMillis(),
            messageType,
            messageBody
        )
    }

    companion object {
        val instance = Holder.holder
    }

    private object Holder {
        val holder = MessageManager()
    }
}
