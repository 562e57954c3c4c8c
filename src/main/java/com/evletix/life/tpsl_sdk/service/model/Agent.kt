/*
 * Holds an agent's details with gender stored as an Int, and only phoneNo may be null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class Agent(
    val birthday: String,
    val agentCode: String,
    val agentType: String,
    val orgCode: String,
    val gender: Int,
    val channel: String,
    val name: String,
    val phoneNo: String?
)
