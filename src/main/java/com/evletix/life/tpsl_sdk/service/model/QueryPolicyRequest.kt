package com.evletix.life.tpsl_sdk.service.model

/**
 * All six fields are non-null Strings with no defaults, so each must be supplied.
 */
data class QueryPolicyRequest(val agentCode: String, val agentType: String, val policyNo: String, val posNo: String,
                              val prtNo: String, val recordType: String)
