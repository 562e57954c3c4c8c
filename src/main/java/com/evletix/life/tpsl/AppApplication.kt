/*
 * Sets up process-wide state at startup: it publishes itself as instance, initialises AppSPUtils
 * and AppWeChatHelper, and registers LogoutReceiver for the local logout action. The companion
 * maps the build flavor to the app id and the SDK base URL that MainActivity puts into its login
 * config.
 */
package com.evletix.life.tpsl

import android.app.Application
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evletix.life.tpsl.utils.AppSPUtils
import com.evletix.life.tpsl.utils.AppWeChatHelper

class AppApplication : Application() {
    private val receiver = LogoutReceiver()

    override fun onCreate() {
        super.onCreate()
        // Set first, because reading the lateinit instance before this point throws.
        instance = this

        AppSPUtils.init(this)
        AppWeChatHelper.instance.init(this, getWechatAppId())
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, IntentFilter("com.evletix.life.tpsl.logout"))
    }

    companion object {
        private const val UAT = "uat"
        private const val PRE = "pre"

        lateinit var instance: Application

        fun getWechatAppId(): String {
            // "uat" and "pre" get their own values, and every other flavor falls through to the
            // production ones.
            return when (BuildConfig.FLAVOR) {
                UAT -> BASE_WX_APP_ID_UAT
                PRE -> BASE_WX_APP_ID_PRE
                else -> BASE_WX_APP_ID_PROD
            }
        }

        fun getTpslSdkBaseUrl(): String {
            return when (BuildConfig.FLAVOR) {
                UAT -> BASE_SL_URL_UAT
                PRE -> BASE_SL_URL_PRE
                else -> BASE_SL_URL_PROD
            }
        }
    }
}
