/*
 * Defines three integer signing states, in progress order.
 */
package com.evletix.life.tpsl_sdk.utils

internal object SIGN {
    const val UNSIGNED = 0
    const val SIGNING = 1
    const val SIGNED = 2
}
