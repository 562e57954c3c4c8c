package com.evletix.life.tpsl_sdk.service.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes every constructor property, isSelected included, so selection survives a Parcel
 * round trip; JSON keys appnt and scanDateTime fill applicant and policyDateTime.
 */
@Parcelize
data class PolicyListItem(
        val contNo: String?,
        val busiNum: String,
        val busiNums: String?,
        val prtNo: String?,
        val posNo: String?,
        val policyNo: String?, // 保单号
        val posDateTime: String?,
        val recordType: String,
        @SerializedName("appnt")
        val applicant: Applicant,
        val insureds: ArrayList<Insured>?,
        val recordStatus: String,
        @SerializedName("scanDateTime")
        val policyDateTime: String?,
        val uploadDateTime: String?,
        val finishDateTime: String?,
        val recordDateTime: String?,
        val checkDateTime: String?,
        val deviceId: String?,
        var isSelected: Boolean? = false
) : Parcelable {

    // Items are identified by busiNum only
    override fun equals(other: Any?): Boolean {
        return other is PolicyListItem && busiNum == other.busiNum
    }

    /**
     * Exact, case-sensitive match; any other recordType gives false.
     */
    fun isCustomerService(): Boolean = recordType == "POS-PS"

    val isCustomerService: Boolean @JvmName("customerServiceProperty") get() = isCustomerService()

    override fun hashCode(): Int {
        // The returned hash depends on busiNum only, matching equals, so toggling isSelected
        // does not change the hash of an item already stored in a hash-based collection.
        return busiNum.hashCode()
    }
}
