/*
 * Bundles six String values, and none accepts null, so callers must supply every one.
 */
package com.evletix.life.tpsl_sdk.service.model

data class AddTaskRequest(
    val agentCode: String,
    val agentType: String,
    val policyNo: String,
    val posNo: String,
    val prtNo: String,
    val recordType: String,
)
