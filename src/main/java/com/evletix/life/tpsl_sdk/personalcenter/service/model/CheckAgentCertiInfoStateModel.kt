package com.evletix.life.tpsl_sdk.personalcenter.service.model

import java.util.ArrayList

/**
 * description: 代理人维护资质状态
 */
data class CheckAgentCertiInfoStateModel(
        /**
         * 代理人编码
         */
        val agentCode: String,
        /**
         * 状态
         */
        val status: Int,
        /**
         * 提示信息
         */
        val message: String,

        /**
         * 代理人当前类型需要维护的资质信息
         */
        val certis: ArrayList<UpdateAgentCertiInfo>
)
