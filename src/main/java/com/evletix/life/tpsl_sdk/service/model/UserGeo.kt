package com.evletix.life.tpsl_sdk.service.model

import java.util.ArrayList

/**
 * @description: 用户信息
 **/
data class UserGeo(val userId: String,
                   val locationName: String,
                   val longitude: Double,
                   val latitude: Double,
                   val roles: ArrayList<Int>? = null) {
}
