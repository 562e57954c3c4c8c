/*
 * Mutable city location; longitude and latitude may be null, and local and roles default to null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class GeoLocation(
        var local: Boolean? = null,
        var cityName: String,//城市名
        var longitude: Double?,//经度
        var latitude: Double?,//纬度
        var roles: ArrayList<Int>? = null
)
