/*
 * Holds an agent's details; only agentType is var, so it alone can change after construction.
 */
package com.evletix.life.tpsl_sdk.service.model

data class AgentInfo(
        val agentCode: String,
        var agentType: String,
        val name: String,
        val gender: Int,
        val birthday: String,
        val phoneNo: String,
        val orgCode: String,
        val channel: String,
        val certiCode: String
)
