/*
 * Carries one policy query result; every field may be null.
 */
package com.evletix.life.tpsl_sdk.service.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class QueryPolicyResponse(
    val applyDate: String?,
    val apptName: String?,
    val policyNo: String?,
    val posDate: String?,
    val posNo: String?,
    val prtNo: String?,
    val recordType: String?
) : Parcelable
