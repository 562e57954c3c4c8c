/*
 * Holds answerer details; every field is nullable without a default, so callers must pass each
 * one, even as null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class Answerer(
        val role: Int?,
        val name: String?,
        val gender: Int?,
        val birthday: String?,
        val certiType: Int?,
        val certiCode: String?
)
