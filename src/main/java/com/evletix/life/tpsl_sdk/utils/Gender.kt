/*
 * Integer gender codes: male is 1, female is 0.
 */
package com.evletix.life.tpsl_sdk.utils

object Gender {
    /** 男 */
    const val MALE = 1
    /** 女 */
    const val FEMALE = 0
}
