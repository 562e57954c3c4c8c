/*
 * Parcelable insured-person record whose equality depends on name and certiCode only.
 */
package com.evletix.life.tpsl_sdk.service.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Insured (
    val name: String,
    val gender: Int,
    val birthday: String,
    val certiType: Int,
    val certiCode: String,
    val address: String?
) : Parcelable {
    /**
     * Hashing on certiCode alone stays consistent with equals, because equal records always share
     * certiCode.
     */
    override fun hashCode(): Int { return this.certiCode.hashCode() }
    override fun equals(other: Any?): Boolean {
        val insured = other as? Insured ?: return false
        // Records that differ only in gender, birthday, certiType or address compare equal.
        return this.name == insured.name && this.certiCode == insured.certiCode
    }
}
