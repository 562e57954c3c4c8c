/*
 * Carries three config sections as raw JSON strings; check() parses each into a typed item, stores
 * it in the matching field and reports whether required values are present. Those fields stay null
 * until check() runs, so read them only afterwards.
 */
package com.evletix.life.tpsl_sdk.service.model

import android.text.TextUtils
import com.evletix.life.tpsl_sdk.utils.GsonUtils
import com.google.gson.annotations.SerializedName

data class SdkConfigModel constructor(
    @SerializedName("BEIDOU_PARAM")
    val beidouConfigStr: String,

    @SerializedName("COMPANY_INFO")
    val companyConfigStr: String,

    @SerializedName("ACCESS_KEY")
    val accessKeyConfigStr: String,
) {

    var beidouConfig : SdkConfigItemBeidou? = null

    var accessKeyConfig : SdkConfigItemAccessKey? = null

    var companyConfig : SdkConfigItemCompany? = null

    public fun check() : Boolean {
        beidouConfig = GsonUtils.parseObject(beidouConfigStr, SdkConfigItemBeidou::class.java)
        accessKeyConfig = GsonUtils.parseObject(accessKeyConfigStr, SdkConfigItemAccessKey::class.java)
        companyConfig = GsonUtils.parseObject(companyConfigStr, SdkConfigItemCompany::class.java)

        // A section that failed to parse gives null here, which TextUtils.isEmpty treats as empty.
        if (TextUtils.isEmpty(accessKeyConfig?.clientId) || TextUtils.isEmpty(accessKeyConfig?.clientSecret)) {
            return false
        }

        if (TextUtils.isEmpty(companyConfig?.comCode)) {
            return false
        }

        // A null Beidou section fails; appId and serverUrl are required only when eventTrackingOn
        // is true.
        beidouConfig?.let {
            if (it.eventTrackingOn) {

                if (TextUtils.isEmpty(it.appId) || TextUtils.isEmpty(it.serverUrl)) {
                    return false
                }
            }
        } ?: let {
            return false
        }

        return true
    }
}
