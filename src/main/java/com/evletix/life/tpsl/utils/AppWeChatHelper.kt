/*
 * Singleton holding one IWXAPI, created lazily through the Holder object. Each init call creates a
 * fresh API with the application context, registers the app id and replaces any earlier instance.
 * getWeChat returns the stored API or, when none exists yet, calls init with AppApplication's
 * instance and WeChat app id.
 */
package com.evletix.life.tpsl.utils

import android.content.Context

import com.evletix.life.tpsl.AppApplication
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class AppWeChatHelper private constructor() {

    private object Holder {
        val holder = AppWeChatHelper()
    }

    companion object {
        val instance = Holder.holder
    }

    private var iwxApi: IWXAPI? = null

    fun init(context: Context, wechatAppId: String): IWXAPI {
        iwxApi = WXAPIFactory.createWXAPI(context.applicationContext, wechatAppId, false)
        iwxApi!!.registerApp(wechatAppId)
        return iwxApi!!
    }

    fun getWeChat(): IWXAPI {
        iwxApi?.let {
            return it
        }
        return init(AppApplication.instance, AppApplication.getWechatAppId())
    }

}
