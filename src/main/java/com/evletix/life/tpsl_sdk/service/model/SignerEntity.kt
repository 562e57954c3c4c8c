/*
 * One signer sent in SignRequest.signers, wrapping a Person with two capability flags.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SignerEntity(
    val person: Person, //签署人
    val comment: Boolean, //是否意见签署
    val signature: Boolean //是否支持签名
)
