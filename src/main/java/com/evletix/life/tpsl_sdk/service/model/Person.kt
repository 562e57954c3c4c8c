/*
 * Holds the same six fields as Participants, with data-class equality, copy and component
 * functions.
 */
package com.evletix.life.tpsl_sdk.service.model

data class Person(
    val role: Int,
    val name: String,
    val gender: Int,
    val birthday: String,
    val certiType: Int,
    val certiCode: String
)
