package com.evletix.life.tpsl_sdk.utils

object COMMAND{
    const val KICK_OUT = 1         // 踢人
    const val START = 2            // start
    const val FINISH = 3           // 结束
    const val USER_LEAVE = 4       // 客户离开
    const val USER_ENTER = 5       // 客户进入
    /**
     * Codes 6 and 7 are not defined here.
     */
    const val SLIDE_AUTHORIZE = 8  // 标题滑动授权
}
