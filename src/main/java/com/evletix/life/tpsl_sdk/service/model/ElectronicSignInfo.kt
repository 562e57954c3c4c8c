/*
 * Holds the step index, business numbers, record type, appntName and an integer appntGender.
 */
package com.evletix.life.tpsl_sdk.service.model

data class ElectronicSignInfo (
    /**业务场景*/
    val stepIndex: String,

    /**业务编号*/
    val busiNums: String,

    /**双录类型*/
    val recordType: String,

    val appntName: String,
    val appntGender: Int

)
