package com.evletix.life.tpsl_sdk.service.model

/**
 * Status strings are compared raw: any value other than "1", even empty, counts as passed.
 */
data class VerifyResultResponse(
    /**
     * 业务员核验状态
     */
    val agentCheckStatus: String,

    /**
     * 投保人被保人核验状态
     */
    val appntInsuredCheckStatus: String
) {
    /**
     * 业务员核验是否通过
     * @return 状态不为 "1" 时返回 true，否则返回 false
     */
    fun agentVerifySucc(): Boolean = agentCheckStatus != "1"

    /**
     * 投保人被保人核验是否通过
     * @return 状态不为 "1" 时返回 true，否则返回 false
     */
    fun appntInsuredVerifySucc(): Boolean = appntInsuredCheckStatus != "1"
}
