/*
 * Holds a mutable ArrayList of Participants as its only field.
 */
package com.evletix.life.tpsl_sdk.service.model

 data class FaceRecog (
        val persons: ArrayList<Participants>
)
