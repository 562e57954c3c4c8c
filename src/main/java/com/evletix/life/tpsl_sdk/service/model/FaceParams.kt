package com.evletix.life.tpsl_sdk.service.model

/**
 * The quality limit and detect time are plain Ints, unchecked here.
 */
data class FaceParams (
   /**人脸检测开关      true-开启；false-关闭*/
   val on: Boolean,
   /**人脸检测质量下限
     (图像质量达到该下限值时判定人脸检测成功)
   */
   val detectQualityLowLimit: Int,

   /**人脸检测时间*/
   val detectTime: Int,

   /**是否阻断     true-阻断；false-不阻断*/
   val blocking: Boolean
)
