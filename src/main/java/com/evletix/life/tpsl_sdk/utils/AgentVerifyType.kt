/*
 * Integer constants that callers compare verification-type values against.
 */
package com.evletix.life.tpsl_sdk.utils

/**
 * 后台静默采集 - 客户确认方式
 * param verifyType:不校验0、人脸识别1、短信验证2、人脸识别+短信验证3
 */
object AgentVerifyType {
    const val NO_CHECK = 0
    const val FACE =1
    const val SMS =2
    const val BOTH = 3
}
