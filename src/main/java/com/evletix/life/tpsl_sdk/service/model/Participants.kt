/*
 * Immutable record of one participant's role, name, gender, birthday, and certificate type and
 * code.
 */
package com.evletix.life.tpsl_sdk.service.model

data class Participants(
    val role: Int,
    val name: String,
    val gender: Int,
    val birthday: String,
    val certiType: Int,
    val certiCode: String
)
