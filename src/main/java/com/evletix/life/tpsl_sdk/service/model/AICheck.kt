/*
 * Wraps a mutable ArrayList of Participants, so entries can be added or removed in place.
 */
package com.evletix.life.tpsl_sdk.service.model

data class AICheck(
    val personsOnScreen: ArrayList<Participants>
)
