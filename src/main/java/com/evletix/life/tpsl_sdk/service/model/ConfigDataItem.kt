/*
 * Describes one configuration entry as a code, its value, and that value's type.
 */
package com.evletix.life.tpsl_sdk.service.model

data class ConfigDataItem(
        /**参数值类型*/
        val configValueType: String,
        /***参数编码*/
        val configCode: String,
        /**参数值*/
        val configValue: String
)
