/*
 * Immutable value holding a signer's id, name, description and integer role codes.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SignerInfo(
    val roles: ArrayList<Int>,
    val signerId: String,
    val signerName: String,
    val desc: String
)
