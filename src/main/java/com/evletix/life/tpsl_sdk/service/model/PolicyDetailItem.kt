/*
 * Policy detail whose content is read from the JSON key "cont", with agent, vice agent and an
 * optional map from insured to Uri.
 */
package com.evletix.life.tpsl_sdk.service.model

import android.net.Uri
import com.google.gson.annotations.SerializedName

/**
 * @Description 投保详情对象
 */
data class PolicyDetailItem(
    @SerializedName("cont")
    val content: DetailContent,
    val agent: Agent, val viceAgent: Agent, var map: HashMap<Insured, Uri?>? = null
) {
    /**
     * True only when the record type equals "POS-PS" exactly.
     */
    fun isCustomerService(): Boolean {
        return "POS-PS" == content.recordType
    }

    /**
     * The JvmName keeps this getter from clashing with the method's JVM signature.
     */
    val isCustomerService: Boolean @JvmName("customerServiceProperty") get() = isCustomerService()
}
