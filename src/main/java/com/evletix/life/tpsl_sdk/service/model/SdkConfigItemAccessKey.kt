package com.evletix.life.tpsl_sdk.service.model

/**
 * The generated toString and equals of this data class include clientSecret along with clientId.
 */
data class SdkConfigItemAccessKey(
    val clientId: String, // AccessKey ID。
    val clientSecret: String, // AccessKey Secret
)
