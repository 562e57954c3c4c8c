/*
 * Immutable value pairing a signer id and name with role strings, unlike SignerInfo's integer
 * roles.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SignerResponse(
    val signedRoles: ArrayList<String>,
    val signerId: String,
    val signedName: String
)
