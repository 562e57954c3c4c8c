/*
 * Property key strings for statistics events, covering SDK version, source, channel, agent name,
 * code and type, organization code and login mode.
 */
package com.evletix.life.tpsl_sdk.utils

object StatisticsEventProperty {
    const val SDK_VERSION = "tpsl_sdk_version"
    const val SOURCE = "tpsl_source"
    const val CHANNEL = "channel"
    const val AGENT_NAME = "agent_name"
    const val AGENT_CODE = "agent_code"
    const val AGENT_TYPE = "agent_type"
    const val ORG_CODE = "org_code"
    const val LOGIN_MODE = "login_mode"
}
