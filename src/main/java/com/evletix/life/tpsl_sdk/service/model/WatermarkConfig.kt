/*
 * Holds two SingleConfig values, one for location and one for time.
 */
package com.evletix.life.tpsl_sdk.service.model

data class WatermarkConfig(
    val location: SingleConfig,
    val time: SingleConfig
)
