package com.evletix.life.tpsl_sdk.personalcenter.service.model

/**
 * description: 代理人可维护资质列表
 */
data class UpdateAgentCertiInfo(
        /**
         * 资质类型
         */
        val certiType: Int,
        /**
         * 资质名称
         */
        val certiName: String
)
