/*
 * Holds one IWXAPI handle for the whole process and uses it to send mini-program share cards to
 * the WeChat app through its Open SDK. init must run before shareMiniProgramme. The share call
 * builds the mini-program object, wraps it in a media message, puts that in a request, and passes
 * the request to sendReq.
 */
package com.evletix.life.tpsl_sdk.rtc.share

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.IWXAPI

class WeChatManager private constructor() {

    private object Holder {
        val holder = WeChatManager()
    }

    /** 微信IwxApi */
    private var iwxapi: IWXAPI? = null

    companion object {
        val instance: WeChatManager = Holder.holder
    }

    /**
     * Only the first handle is kept. Later calls leave the stored api unchanged, even if they pass
     * a different one.
     */
    fun init(iwxapi: IWXAPI) {
        if (this.iwxapi == null) {
            this.iwxapi = iwxapi
        }
    }

    fun getIWXAPI() = iwxapi

    fun shareMiniProgramme(
        userName: String,
        miniProgramType: Int,
        path: String,
        webPageUrl: String,
        title: String,
        desc: String,
        withShareTicket: Boolean,
        byteArray: ByteArray
    ): Boolean {
        // Returns false without sending if init has not run or the app is not installed. Otherwise
        // it returns whatever sendReq reports.
        if (iwxapi == null) {
            return false
        }
        if (!iwxapi!!.isWXAppInstalled) {
            return false
        }
        val miniProgramObject = WXMiniProgramObject()
        miniProgramObject.apply {
            webpageUrl = webPageUrl
            // 1 测试版，2 体验版，其余均为正式版
            val miniType = when (miniProgramType) {
                // Any other input maps to 0, so passing 3 or -1 shares the release build.
                1 -> 1
                2 -> 2
                else -> 0
            }
            miniprogramType = miniType
            this.path = path
            this.userName = userName
            this.withShareTicket = withShareTicket
        }
        //用miniProgramObject初始化一个WXMediaMessage对象，填充标题、描述
        val msg = WXMediaMessage(miniProgramObject)
        msg.title = title
        msg.description = desc
        msg.thumbData = byteArray
        // The scene is fixed to the chat session, so callers cannot choose timeline or favorites.
        // The transaction is the prefix plus the current millis, for example
        // tpsl_miniProgram_1000.
        val iReq = SendMessageToWX.Req()
        //transaction字段用于唯一标识一个请求，这个参数在微信终端回调时也会传回,以便区分是哪次请求
        iReq.transaction = "tpsl_miniProgram_" + System.currentTimeMillis()
        iReq.message = msg
        //发送到微信的场景，0为WXSceneSession（会话）、1为WXSceneTimeline（朋友圈）、2为WXSceneFavorite（收藏）。默认为0
        iReq.scene = SendMessageToWX.Req.WXSceneSession

        with(iReq) {
            return iwxapi!!.sendReq(this)
        }
    }
}
