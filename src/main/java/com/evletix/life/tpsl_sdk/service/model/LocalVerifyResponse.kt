package com.evletix.life.tpsl_sdk.service.model

data class LocalVerifyResponse(
    val agentCheckStatus: String,
    val appntInsuredCheckStatus: String,
    val identityCheckSession: String?,
    val agentCheckInfo: AgentCheckInfo?,
    val appntInsuredCheckQrcodeInfo: QRCode?
) {
    // Any status other than "1" counts as a passed agent check
    fun agentVerifySucc(): Boolean {
        // Exact string comparison, so values such as "01" or " 1" also count as passed.
        return agentCheckStatus != "1"
    }
}
