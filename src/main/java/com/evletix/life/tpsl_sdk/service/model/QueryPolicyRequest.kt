/*
 * Groups six required String fields for a policy query; Kotlin rejects null for any of them.
 */
package com.evletix.life.tpsl_sdk.service.model

data class QueryPolicyRequest(val agentCode: String, val agentType: String, val newUnderwritingNo: String, val policyNo: String,
                              val proposalNo: String, val policySystem: String)
