/*
 * Integer codes selecting the development, test or production environment.
 */
package com.evletix.life.tpsl_sdk.utils

object Environment {
    /** 开发环境 */
    const val DEV = 1
    /** 测试环境 */
    const val TEST = 2
    /** 生产环境 */
    const val PRO = 3
}
