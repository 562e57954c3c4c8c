package com.evletix.life.tpsl_sdk.service.model

/*
* 投保信息对象
*
**/
data class PolicyItem(
    val recordType: String,
    val busiNums: String,
    val agentCode: String,
    val agentType: String,
    val agentName: String,
    val agentOrgCode: String,
    val viceAgentCode: String,
    val viceAgentType: String,
    val viceAgentName: String,
    val viceAgentOrgCode: String,
    val appntName: String,
    val appntGender: Int
)
