/*
 * Parcelable applicant details: name, gender, certificate type and certificate code, all nullable.
 */
package com.evletix.life.tpsl_sdk.bank.service.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Appnt(
    var name: String?,
    var gender: Int?,
    var certiType: Int?,
    var certiCode: String?
): Parcelable
