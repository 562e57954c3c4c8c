/*
 * Event-tracking settings: an on flag, app id, server URL and push-data interval.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SdkConfigItemBeidou(
    val eventTrackingOn: Boolean,
    val appId: String,
    val serverUrl: String,
    val pushDataIntervalTime: Int,
)
