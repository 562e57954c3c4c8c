/*
 * Pairs a fixed participant with a mutable integer side value.
 */
package com.evletix.life.tpsl_sdk.service.model

data class IdRecog(
        var side: Int,
        val person: Participants
)
