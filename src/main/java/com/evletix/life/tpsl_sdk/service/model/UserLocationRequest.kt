package com.evletix.life.tpsl_sdk.service.model

/**
 * 用于表示用户位置的请求对象
 * 包含经纬度和房间号
 */
data class UserLocationRequest(
    // 纬度
    val latitude: Double,

    // 经度
    val longitude: Double,

    // 房间号
    val roomId: Int
)
