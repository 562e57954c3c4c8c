package com.evletix.life.tpsl_sdk.service.model

/**
 * 试听通知Request
 */
data class TrialNotifyRequest (
    val orgCode : String,         //  机构
    val agentCode : String,            //  代理人号码
    val agentType : String,            // 代理人类型
    val agentName: String,             //  代理人名称
    val busiNums: String,              //  业务号码
    val trialDateTime: String              //  试听时间

)
