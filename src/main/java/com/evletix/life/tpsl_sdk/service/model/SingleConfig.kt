/*
 * Wraps one boolean flag; data class equality and copy work on it alone.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SingleConfig(
    val on: Boolean
)
