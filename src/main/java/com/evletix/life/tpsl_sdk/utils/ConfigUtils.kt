/*
 * Builds configuration code request strings and looks up values in returned configuration lists.
 * generateConfigCodes copies its varargs into a list and leaves the formatting to
 * StringUtils.policyNum2Str. parseConfigValue scans ConfigDataItem entries in order and returns
 * the value of the first exact code match, so a later duplicate is never read and a missing code
 * gives null.
 */
package com.evletix.life.tpsl_sdk.utils

import com.evletix.life.tpsl_sdk.service.model.ConfigDataItem

import java.util.ArrayList

object ConfigUtils {
    /**
     * 生成配置code列表
     * @param configCode 配置code数组（可变参数）
     */
    fun generateConfigCodes(vararg configCode: String): String {
        val configCodes = ArrayList<String>()

        for(code in configCode) {
            configCodes.add(code)
        }

        return StringUtils.policyNum2Str(configCodes)
    }

    /**
     * 解析指定的配置项值
     * @param configCode 指定的配置项code
     * @param configItems 配置项列表
     * @return 若指定的配置项不存在，返回 null
     */
    fun parseConfigValue(configCode: String, configItems: ArrayList<ConfigDataItem>): String? {
        for (configItem in configItems) {
            if(configItem.configCode == configCode) {
                return configItem.configValue
            }
        }

        return null
    }
}
