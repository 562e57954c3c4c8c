/*
 * Per-signer status entry listed in SignedResponse.signers, pairing identity with signing
 * progress.
 */
package com.evletix.life.tpsl_sdk.service.model

data class Signer(
    val signer: SignerInfo,//签署人信息
    val signed: Boolean, //是否已签名
    val signTime: String //签名时间
)
