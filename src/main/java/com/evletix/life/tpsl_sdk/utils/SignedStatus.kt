/*
 * Integer codes for signing-flow states, numbered 1 to 5 in listed order.
 */
package com.evletix.life.tpsl_sdk.utils

object SignedStatus {
    const val CREATED = 1
    const val SIGNING = 2
    const val SIGNED = 3
    const val DOCGENING = 4
    const val COMPLETED = 5

}
