/*
 * Holds a single non-null contNo string, with data-class equality and copy.
 */
package com.evletix.life.tpsl_sdk.service.model

data class RecordFinishNotifyResponse(
    val contNo: String
)
