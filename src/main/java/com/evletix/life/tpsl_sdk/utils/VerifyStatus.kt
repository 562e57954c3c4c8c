/*
 * Identity-check status codes, kept as numeric strings.
 */
package com.evletix.life.tpsl_sdk.utils

object VerifyStatus {
  const val NO_CHECK = "0" //未核身
  const val NOT_FINISH = "1"//未入核身完成的图文音视频库
  const val FINISH = "2" //入核身完成的图文音视频库
}
