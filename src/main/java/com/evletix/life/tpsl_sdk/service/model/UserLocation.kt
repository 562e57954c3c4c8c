package com.evletix.life.tpsl_sdk.service.model

/**
 * @description: 地理信息
 **/

data class UserLocation(val latitude: Double, val longitude: Double) {}
