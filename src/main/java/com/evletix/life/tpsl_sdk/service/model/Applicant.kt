package com.evletix.life.tpsl_sdk.service.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 投保人信息
 */
@Parcelize
data class Applicant(
        val name: String,
        val certiType: Int,
        val certiCode: String,
        val gender: Int,
        val birthday: String,
        val address: String? = null
) : Parcelable
