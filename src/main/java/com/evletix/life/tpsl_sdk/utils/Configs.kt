/*
 * Holds SDK-wide settings as mutable companion fields, so every reader in the process shares one
 * copy, and fills them through the single instance built by the private constructor. init must run
 * first: it normalises the base URL and derives the websocket URL, the bank input page URL and the
 * instance id from it. initConfigParams then fills the four feature parameter objects from server
 * config items. saveAgent and saveViceAgent keep the first agent of each kind found in the policy
 * details.
 */
package com.evletix.life.tpsl_sdk.utils

import com.evletix.life.tpsl_sdk.login.TPSLInitConfig
import com.evletix.life.tpsl_sdk.service.model.AIParams
import com.evletix.life.tpsl_sdk.service.model.Agent
import com.evletix.life.tpsl_sdk.service.model.AgentInfo
import com.evletix.life.tpsl_sdk.service.model.ConfigDataItem
import com.evletix.life.tpsl_sdk.service.model.MergeRecordParams
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.service.model.VideoCheckParams
import com.evletix.life.tpsl_sdk.service.model.VideoParams

import java.util.ArrayList

class Configs {

    companion object {

        /**
         * Always the one Configs held by Holder; the constructor is private, so no other instance
         * can exist.
         */
        val instance: Configs = Holder.holder

        var comCode = ""
        var clientId = ""
        var clientSecret = ""
        var speechAppid = ""
        var beidouServerUrl = ""
        var beidouAppId = ""
        var beidouInstanceId = ""
        var beidouEnabled = false
        var beidouPrintLog = false
        var beidouPushDataIntervalTime = 60 * 1000
        var source = ""

        /**
         * 基础请求路径
         */
        var baseUrl = ""
        var bankInputUrl = ""

        /**
         * ws 请求路径
         */
        var wsUrl = ""

        /**
         * 登录方式
         */
        var loginMode = ""
        var videoParams: VideoParams? = null //录音录像配置
        var aiParams: AIParams?= null   //智能质检配置
        var multiInOneParams: MergeRecordParams?= null   //合并录音/录像配置
        var videoCheckParams: VideoCheckParams?= null   //视频核身功能配置

        /**
         * 销售人员信息
         */
        var agent: Agent? = null
        //辅助销售人员信息
        var viceAgent: Agent? = null
        /**
         * 销售人员信息
         */
        lateinit var agentInfo: AgentInfo
        var deviceId = ""
        var accessToken = ""

    }

    private constructor()

    private object Holder {
        val holder = Configs()
    }

    fun init(config: TPSLInitConfig) {
        speechAppid = "YOUR_SPEECH_APPID"
        source = config.source

        baseUrl = if (config.baseUrl.endsWith("/")) {
            config.baseUrl
        } else {
            config.baseUrl + "/"
        }

        wsUrl = if (baseUrl.startsWith("https")) {
            baseUrl.replace("https", "wss") + "tpslvoice/ws/v1/check/voiceanswer"
        } else {
            baseUrl.replace("http", "ws") + "tpslvoice/ws/v1/check/voiceanswer"
        }
        // Everything after '#' is a client-side route fragment. Because baseUrl is already
        // normalised here, inputs with and without a trailing slash yield the same URL and the
        // same instance id.
        bankInputUrl = baseUrl + "tpsl/h5/mp/index.html#/pages/tpsl/bank/index"
        //实例 id 取基础请求路径的 MD5
        beidouInstanceId = StringUtils.decode2MD5(baseUrl)
    }

    /**
     * An empty list clears all four parameter objects to null. Otherwise each one is parsed from
     * the item keyed RECORD, AICHECK, MULTIINONE or VIDEOCHECK.
     */
    fun initConfigParams(dataItem: ArrayList<ConfigDataItem>) {
        if (dataItem.isEmpty()) {
            Configs.videoParams = null
            Configs.aiParams = null
            Configs.multiInOneParams = null
            Configs.videoCheckParams = null
            return
        }
        val videoParams = GsonUtils.parseObject(
            ConfigUtils.parseConfigValue("RECORD", dataItem),
            VideoParams::class.java,
        )
        Configs.videoParams = videoParams ?: null

        val aiParams = GsonUtils.parseObject(
            ConfigUtils.parseConfigValue("AICHECK", dataItem),
            AIParams::class.java,
        )
        Configs.aiParams = aiParams ?: null

        val multiInOneParams = GsonUtils.parseObject(
            ConfigUtils.parseConfigValue("MULTIINONE", dataItem),
            MergeRecordParams::class.java,
        )
        Configs.multiInOneParams = multiInOneParams ?: null

        val videoCheckParams = GsonUtils.parseObject(
            ConfigUtils.parseConfigValue("VIDEOCHECK", dataItem),
            VideoCheckParams::class.java,
        )
        // Unlike the other three, a missing or unparseable VIDEOCHECK value falls back to
        // VideoCheckParams(false) rather than null. It is null only when the whole list was empty.
        Configs.videoCheckParams = videoCheckParams ?: VideoCheckParams(false)

    }

    /**
     * Overwrites any earlier agent, including with null when no item carries one.
     */
    fun saveAgent(list: ArrayList<PolicyDetailItem>?) {
        Configs.agent = getAgentFromPolicy(list)
    }

    /**
     * 保存辅助销售人员信息
     */
    fun saveViceAgent(list: ArrayList<PolicyDetailItem>?) {
        Configs.viceAgent = getViceAgentFromPolicy(list)
    }

    /**
     * Returns the first non-null agent in list order. The return inside the inline forEach lambda
     * leaves the whole function, so later items are never read. A null or empty list gives null.
     */
    private fun getAgentFromPolicy(list: ArrayList<PolicyDetailItem>?): Agent? {
        list?.forEach { item ->
            item.agent?.let { item ->
                return item
            }
        }
        return null
    }

    /**
     * Same scan as getAgentFromPolicy, but over each item's viceAgent field.
     */
    private fun getViceAgentFromPolicy(list: ArrayList<PolicyDetailItem>?): Agent? {
        list?.forEach { item ->
            item.viceAgent?.let { item ->
                return item
            }
        }
        return null
    }
}
