/*
 * Integer codes for kinds of failure, numbered zero to three without gaps.
 */
package com.evletix.life.tpsl_sdk.utils

object ListException {

    //token过期
    const val TOKEN_OVERDUE = 0

    //服务繁忙
    const val SERVER_BUSY = 1

    //查询失败
    const val QUERY_ERROR = 2

    //其他异常
    const val OTHER_EXCEPTION = 3
}
