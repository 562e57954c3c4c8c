/*
 * Pairs a VerifyAgent with an Int checkType, and both read-only properties are required.
 */
package com.evletix.life.tpsl_sdk.service.model

data class AgentCheckInfo(
    val checkPerson: VerifyAgent,
    val checkType: Int
)
