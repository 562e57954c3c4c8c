/*
 * Holds a city name with area info and user location, both nullable.
 */
package com.evletix.life.tpsl_sdk.service.model

data class GeoInfoResponse(
        val cityName: String,
        val adInfo: AdInfo?,
        val location: UserLocation?
)
