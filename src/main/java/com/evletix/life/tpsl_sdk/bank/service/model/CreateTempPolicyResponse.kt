/*
 * Carries a policy number and its number type as two mutable strings.
 */
package com.evletix.life.tpsl_sdk.bank.service.model

data class CreateTempPolicyResponse(
    /**
     * 保单号
     */
    var busiNums: String,
    /**
     * 保单号类型
     */
    var recordType: String
)
