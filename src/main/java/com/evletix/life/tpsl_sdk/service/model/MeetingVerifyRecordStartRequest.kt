/*
 * Carries agent, business and room values plus an optional geoLocations list, which is the only
 * nullable field.
 */
package com.evletix.life.tpsl_sdk.service.model

data class MeetingVerifyRecordStartRequest(
    val agentCode: String,
    val agentType: String,
    val appSource: String,
    val busiNums: String,
    val recordMode: String,
    val roomId: Int,
    val geoLocations: ArrayList<GeoLocation>?,
)
