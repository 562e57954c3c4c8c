/*
 * String tags naming the type a configuration value is stored as.
 */
package com.evletix.life.tpsl_sdk.utils

// 配置值类型
object ConfigValueType {
    const val BOOLEAN = "BOOLEAN"
    const val INTEGER = "INTEGER"
    const val DOUBLE = "DOUBLE"
    const val STRING = "STRING"
    const val JSON = "JSON"
}
