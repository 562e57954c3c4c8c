package com.evletix.life.tpsl_sdk.personalcenter.service.model

import java.util.ArrayList

/**
 * description: 资质返回
 */
data class AgentCertiInfoResponse(
        /**
         * 代理人编号
         */
        val agentCode: String,
        /**
         * 代理人姓名
         */
        val agentName: String,
        /**
         * 代理人资质信息
         */
        val certiInfos: ArrayList<AgentCertiInfo>
)
