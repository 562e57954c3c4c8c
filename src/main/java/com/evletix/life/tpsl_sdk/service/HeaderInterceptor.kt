/*
 * Adds identifying headers to every outgoing OkHttp request: device details, OS type and version,
 * a fixed data source, the SDK version, and the access token when one is set.
 */
package com.evletix.life.tpsl_sdk.service

import android.os.Build
import android.text.TextUtils

import com.evletix.life.tpsl_sdk.utils.Configs

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val osVersion = android.os.Build.VERSION.RELEASE
        val vendor = Build.BRAND
        val model = android.os.Build.MODEL
        val builder = chain.request().newBuilder()
        val deviceInfor =
            "osVersion: $osVersion && vendor: $vendor && model: $model && imei: ${Configs.deviceId}"
        // TextUtils.isEmpty is true for both null and "", so the token header is left off until a
        // token is set.
        if(!TextUtils.isEmpty(Configs.accessToken))
            builder.addHeader("sino-token", Configs.accessToken)
        builder.addHeader("deviceInfor", asciiOnly(deviceInfor))
        builder.addHeader("osType", "1")
        builder.addHeader("outerDataSource", "ExampleBroker")
        builder.addHeader("osVersion", osVersion)
        builder.addHeader("sdkVersion", "4.2.0")
        val proceed = chain.proceed(builder.build())
        return proceed
    }

    /**
     * OkHttp rejects header values containing other characters, so anything outside tab and
     * printable ASCII becomes '?'; for example, an 'é' in a brand name is sent as '?'.
     */
    private fun asciiOnly(value: String): String =
        value.map { if (it == '\t' || it in '\u0020'..'\u007e') it else '?' }.joinToString("")

}
