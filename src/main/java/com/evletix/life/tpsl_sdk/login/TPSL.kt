/*
 * Checks the login settings, then runs three network steps in order: sign-in, SDK settings, and
 * recording settings for the agent's organisation. Each result is stored in the shared Configs
 * object. The outcome is reported once through LoginCallback, and on success an activity is
 * opened. The single TPSL instance keeps one Job; each login call cancels and replaces it, and
 * cancel() stops it from outside.
 */
package com.evletix.life.tpsl_sdk.login

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.evletix.life.tpsl_sdk.bank.BankMainActivity
import com.evletix.life.tpsl_sdk.beidou.Statistics
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.rtc.share.WeChatManager
import com.evletix.life.tpsl_sdk.service.ConfigService
import com.evletix.life.tpsl_sdk.service.LoginService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DeviceUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import com.tencent.mm.opensdk.openapi.IWXAPI

import kotlinx.coroutines.Job

/**
 * The constructor is private, so Holder.holder, exposed as instance, is the only TPSL there is.
 */
class TPSL private constructor() {
    private object Holder {
        val holder = TPSL()
    }

    companion object {
        val instance: TPSL = Holder.holder
    }

    /**
     * Set by the first login call and replaced by each later one; it is not initialized until
     * then, hence the isInitialized checks.
     */
    private lateinit var job: Job

    /**
     * A null API returns false and leaves WeChatManager untouched.
     */
    fun initWeChat(iwxapi: IWXAPI?): Boolean {
        if (iwxapi == null) return false
        WeChatManager.instance.init(iwxapi)
        return true
    }

    fun login(context: Context, config: TPSLInitConfig, callback: LoginCallback) {
        if (TextUtils.isEmpty(config.authCode)) {
            callback.onLogin(false, "authCode is null")
            return
        }
        if (TextUtils.isEmpty(config.baseUrl)) {
            callback.onLogin(false, "baseUrl is null")
            return
        }
        if (TextUtils.isEmpty(config.outerDataSource)) {
            callback.onLogin(false, "outerDataSource is null")
            return
        }
        if (!config.baseUrl.startsWith("http://") && !config.baseUrl.startsWith("https://")) {
            callback.onLogin(false, "baseUrl must starts with https:// or http://")
            return
        }
        if (TextUtils.isEmpty(config.source)) {
            callback.onLogin(false, "source is null")
            return
        }
        // If there is no device id, login fails before anything is written to Configs.
        val deviceId = DeviceUtils.createDeviceId(context)
        if (deviceId == null) {
            callback.onLogin(false, "登录失败")
            return
        }
        // Configs is filled in before any network call, so these values stay set even if login
        // fails later.
        Configs.instance.init(config)
        Configs.deviceId = deviceId

        //初始化
        if (this::job.isInitialized) {
            // Cancels the previous login's job before replacing it, so only the newest job is kept
            // and can be cancelled.
            job.cancel()
        }
        job = Job()

        //首先进行登录操作
        val loginService = ServiceManager.instance.createService(LoginService::class.java)
        launchUI(job, {
            // Any Throwable from the steps below, including the !! assertions, ends up in the
            // catch block and is reported through handleException.
            try {
                val response = withContextCommonPool {
                    // blockingFirst waits for the first item from the request and returns it.
                    loginService.getLoginResponse(RequestUtils.createLoginRequest(
                        config.authCode, Configs.source, config.outerDataSource, config.busiNums,
                        config.recordStatus
                    )).blockingFirst()
                }
                if (!response.isSuccess || response.data == null) {
                    // A busy server gets its own message. Only this first failure path passes
                    // response.code to the callback; the others use the default of -1.
                    if (response.isServerBusy) {
                        callback.onLogin(false, "访问人数较多,请稍后再试")
                        return@launchUI
                    }
                    callback.onLogin(false, response.message ?: "登录失败",response.code)
                    return@launchUI
                }
                Configs.accessToken = response.data.accessToken
                Configs.agentInfo = response.data.userInfo
                // An empty agentType is replaced with "1".
                if (TextUtils.isEmpty(Configs.agentInfo.agentType)) {
                    Configs.agentInfo.agentType = "1"
                }
                Configs.loginMode = response.data.loginMode

                //获取SDK配置
                val configService = ServiceManager.instance.createService(ConfigService::class.java)
                val appConfigResponse = withContextCommonPool {
                    configService.getSdkConfig().blockingFirst()
                }
                if (!appConfigResponse.isSuccess || appConfigResponse.data == null || appConfigResponse.data.appConfigs == null) {
                    if (appConfigResponse.isServerBusy) {
                        callback.onLogin(false, "访问人数较多,请稍后再试")
                        return@launchUI
                    }
                    callback.onLogin(false, appConfigResponse.message ?: "登录失败")
                    return@launchUI
                }
                if (!appConfigResponse.data.appConfigs.check()) {
                    callback.onLogin(false, "接口返回的SDK配置参数不全")
                    return@launchUI
                }
                // Each !! throws if that sub-config is null, which sends control to the catch
                // block.
                Configs.comCode = appConfigResponse.data.appConfigs.companyConfig!!.comCode
                Configs.clientId = appConfigResponse.data.appConfigs.accessKeyConfig!!.clientId
                Configs.clientSecret = appConfigResponse.data.appConfigs.accessKeyConfig!!.clientSecret
                Configs.beidouEnabled = appConfigResponse.data.appConfigs.beidouConfig!!.eventTrackingOn
                // The beidou fields are written only when tracking is enabled; otherwise they keep
                // their earlier values.
                if (Configs.beidouEnabled) {
                    Configs.beidouAppId = appConfigResponse.data.appConfigs.beidouConfig!!.appId
                    Configs.beidouServerUrl = appConfigResponse.data.appConfigs.beidouConfig!!.serverUrl
                    Configs.beidouPushDataIntervalTime =
                        appConfigResponse.data.appConfigs.beidouConfig!!.pushDataIntervalTime
                }

                // 初始化北斗埋点统计
                Statistics.initBeidouAPI(context)

                //获取录制配置
                val cfgResponse = withContextCommonPool {
                    // Uses orgCode from the sign-in response, so this request has to come after
                    // the login step.
                    configService.getConfigByOrg(Configs.agentInfo.orgCode, "APP_CONFIG").blockingFirst()
                }
                if (cfgResponse.isSuccess && cfgResponse.data != null) {
                    Configs.instance.initConfigParams(cfgResponse.data.dataItems)
                    // If any of the four parameter groups is still null after initConfigParams,
                    // login fails even though the request succeeded.
                    if (Configs.videoParams == null || Configs.aiParams == null
                        || Configs.multiInOneParams == null || Configs.videoCheckParams == null
                    ) {
                        callback.onLogin(false, "接口返回的录制配置参数不全")
                        return@launchUI
                    }
                    //登录成功
                    callback.onLogin(true, response.message ?: "登录成功")
                    Statistics.login(Configs.source, Configs.loginMode, Configs.agentInfo)
                    // Only the exact string "BANK" opens BankMainActivity; every other mode opens
                    // MainTabActivity.
                    if ("BANK" == Configs.loginMode) {
                        context.startActivity(Intent(context, BankMainActivity::class.java))
                        return@launchUI
                    }
                    context.startActivity(Intent(context, MainTabActivity::class.java))
                    return@launchUI
                }
                // This is reached only when the recording-settings request fails or returns no
                // data.
                if (cfgResponse.isServerBusy) {
                    callback.onLogin(false, "访问人数较多,请稍后再试")
                    return@launchUI
                }
                callback.onLogin(false, cfgResponse.message ?: "登录失败")
            } catch (e: Throwable) {
                callback.onLogin(false, handleException(e).message)
            }
        })
    }

    /**
     * Does nothing if login has never been called.
     */
    fun cancel() {
        if (this::job.isInitialized) {
            job.cancel()
        }
    }

    interface LoginCallback {
        /**
         * @param success    true:登录成功 false:登录失败
         * @param desc       不成功的描述
         * @param code       未登录成功时的返回码,默认为-1(可选)
         */
        fun onLogin(success: Boolean, desc: String, code: Int = -1)
    }
}
