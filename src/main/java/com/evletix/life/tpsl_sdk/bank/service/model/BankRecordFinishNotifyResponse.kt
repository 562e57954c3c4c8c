/*
 * Payload of recordFinishNotify, which carries a single read-only contNo.
 */
package com.evletix.life.tpsl_sdk.bank.service.model

data class BankRecordFinishNotifyResponse(
    val contNo: String
)
