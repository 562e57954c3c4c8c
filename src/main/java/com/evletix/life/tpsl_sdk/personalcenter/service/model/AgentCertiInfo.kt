package com.evletix.life.tpsl_sdk.personalcenter.service.model

import java.util.ArrayList

/**
 * description: 资质信息
 */
data class AgentCertiInfo(
        /**
         * 证书编号
         */
        val certiCode: String,
        /**
         * 证书类型
         */
        val certiType: Int,
        /**
         * 证书名称
         */
        val certiName: String,
        /**
         * 证书到期时间
         */
        val effectiveEndDate: String,
        /**
         * 是否长期有效
         */
        val longEffective: Boolean,
        /**
         * 代理人资质是否可用
         */
        val enable: Boolean,
        /**
         * 资质是否过期
         */
        val expired: Boolean,
        /**
         * 资质文件信息
         */
        val fileInfos: ArrayList<CertiFileInfo>
)
