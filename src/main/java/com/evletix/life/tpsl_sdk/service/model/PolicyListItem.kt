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
        var result = contNo?.hashCode() ?: 0
        result = 31 * result + busiNum.hashCode()
        result = 31 * result + (busiNums?.hashCode() ?: 0)
        result = 31 * result + (prtNo?.hashCode() ?: 0)
        result = 31 * result + (posNo?.hashCode() ?: 0)
        result = 31 * result + (policyNo?.hashCode() ?: 0)
        result = 31 * result + (posDateTime?.hashCode() ?: 0)
        result = 31 * result + recordType.hashCode()
        result = 31 * result + applicant.hashCode()
        result = 31 * result + (insureds?.hashCode() ?: 0)
        result = 31 * result + recordStatus.hashCode()
        result = 31 * result + (policyDateTime?.hashCode() ?: 0)
        result = 31 * result + (uploadDateTime?.hashCode() ?: 0)
        result = 31 * result + (finishDateTime?.hashCode() ?: 0)
        result = 31 * result + (recordDateTime?.hashCode() ?: 0)
        result = 31 * result + (checkDateTime?.hashCode() ?: 0)
        result = 31 * result + (deviceId?.hashCode() ?: 0)
        result = 31 * result + (isSelected?.hashCode() ?: 0)
        return busiNum.hashCode()
    }
}
