/*
 * One meeting participant; role and name are required, and the other four fields default to null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class MeetingParticipant(
    val role: Int,
    val name: String,
    val gender: Int? = null,
    val birthday: String? = null,
    val certiType: Int? = null,
    val certiCode: String? = null,
)
