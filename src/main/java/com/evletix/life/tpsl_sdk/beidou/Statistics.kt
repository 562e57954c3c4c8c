/*
 * Wraps the Beidou analytics SDK in a single shared tracker. initBeidouAPI creates the client only
 * when Configs enables it, and until then every other call quietly does nothing. Event calls
 * forward an id with optional JSON properties. login attaches agent fields and signs in. logout
 * signs out, clears those fields and drops the client, so initBeidouAPI must run again before
 * tracking resumes.
 */
package com.evletix.life.tpsl_sdk.beidou

import android.content.Context
import android.text.TextUtils
import com.galretix.mini.sdk.BeidouAPI
import com.galretix.mini.sdk.BeidouConfigOptions
import com.galretix.mini.sdk.PropertyBuilder
import com.evletix.life.tpsl_sdk.service.model.AgentInfo
import com.evletix.life.tpsl_sdk.utils.Configs
import org.json.JSONObject

/**
 * 埋点统计
 */
object Statistics {

    /**
     * Null until initBeidouAPI runs and again after logout; every other method checks it first.
     */
    private var mBeidouAPI: BeidouAPI? = null

    /**
     * 初始化北斗sdk
     */
    fun initBeidouAPI(context: Context) {
        // When analytics is disabled the client stays null, so all tracking calls become no-ops.
        if (!Configs.beidouEnabled) {
            return
        }
        val options = BeidouConfigOptions(Configs.beidouServerUrl).apply {
            setPushDataIntervalTime(Configs.beidouPushDataIntervalTime)
            setPushQueueSize(100)
            enableLog(Configs.beidouPrintLog)
        }
        mBeidouAPI = BeidouAPI.setup(context, Configs.beidouAppId, Configs.beidouInstanceId, options)
        mBeidouAPI?.openLog(Configs.beidouPrintLog)
    }

    /**
     * 不带属性的埋点
     * @param eventId
     */
    fun dataTrack(eventId: String?) {
        if (mBeidouAPI == null) return
        // Null or empty ids are dropped and never reach the SDK.
        if (TextUtils.isEmpty(eventId)) {
            return
        }
        // SDK exceptions are printed and swallowed, so a failed collect does not reach the caller.
        try {
            mBeidouAPI?.collect(eventId, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 带属性的埋点
     * @param eventId
     * @param properties
     */
    fun dataTrack(eventId: String?, properties: JSONObject?) {
        if (mBeidouAPI == null) return
        if (TextUtils.isEmpty(eventId)) {
            return
        }
        try {
            mBeidouAPI?.collect(eventId, properties)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 登录成功后需要设置登录时的用户ID，及组织字段
     * @param source
     * @param loginMode
     */
    fun login(source: String, loginMode: String, userInfo: AgentInfo?) {
        if (mBeidouAPI == null) return
        // Sign-in needs a login mode and an agent code, which is the user id passed to signIn.
        if (TextUtils.isEmpty(loginMode) || userInfo == null || TextUtils.isEmpty(userInfo.agentCode)) {
            return
        }

        val properties = PropertyBuilder.newInstance()
                .append("channel", userInfo.channel)
                .append("org_code", userInfo.orgCode)
                .append("agent_type", userInfo.agentType)
                .append("agent_code", userInfo.agentCode) // 用户id
                .append("agent_name", userInfo.name)
                .append("login_mode", loginMode)
                .append("tpsl_source", source)
                .append("tpsl_sdk_version", "4.2.0")
                .toJSONObject()

        // The same property set is registered as common properties and also sent with the sign-in.
        mBeidouAPI?.setCommonProperties(properties)
        mBeidouAPI?.signIn(userInfo.agentCode, properties)
    }

    /**
     * 注销成功后需要置空某些信息
     */
    fun logout() {
        if (mBeidouAPI == null) return
        mBeidouAPI?.signOut()
        mBeidouAPI?.clearAllCommonProperties()
        mBeidouAPI = null
    }
}
