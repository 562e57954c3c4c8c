/*
 * Wraps a list of user geo entries returned as data items.
 */
package com.evletix.life.tpsl_sdk.service.model

data class GetSpecUserGeoResponse(
        val dataItems: ArrayList<UserGeo>
)
