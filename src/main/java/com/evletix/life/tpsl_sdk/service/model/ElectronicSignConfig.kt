package com.evletix.life.tpsl_sdk.service.model

/**
 *  电子签名项
 */
data class ElectronicSignConfig (
        /**单设备签名场景开关  true-开启；false-关闭；默认null*/
        val signOnSingleDevice: Boolean? = null,

        /**强制阅读    null-关闭（默认）*/
        val forceReadConfig: ForceReadConfig? = null,

        /**
         * 签名回放      null-关闭（默认）
         */
        val signOnReplay: Boolean? = null

)
