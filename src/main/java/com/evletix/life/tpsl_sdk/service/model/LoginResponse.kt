/*
 * Gson-mapped login reply: three fields take snake_case JSON keys through SerializedName, while
 * loginMode and userInfo use their property names.
 */
package com.evletix.life.tpsl_sdk.service.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expires_in") val expiresIn: Int,
    @SerializedName("refresh_token") val refreshToken: String,
    val loginMode: String,
    val userInfo: AgentInfo
)
