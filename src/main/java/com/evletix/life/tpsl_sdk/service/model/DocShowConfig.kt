/*
 * Bundles an on/off switch with the signing settings used for document display and for replay.
 */
package com.evletix.life.tpsl_sdk.service.model

data class DocShowConfig (
   /**开启状态      true-开启；false-关闭*/
   val on: Boolean,
   /**展示签名确认配置*/
   val signOnShow: SingleSignConfig,

   /**
    * 签名回放配置
    */
   val signOnReplay: SignOnReplay

)
