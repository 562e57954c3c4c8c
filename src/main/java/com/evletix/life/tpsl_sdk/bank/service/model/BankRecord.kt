/*
 * Parcelable summary of one bank recording, so it can travel in Intent or Bundle extras.
 */
package com.evletix.life.tpsl_sdk.bank.service.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Callers may omit contNo, isRectify and applyOrPolicyCode, which take their defaults.
 */
@Parcelize
data class BankRecord(
    var tempContNo: String?,
    var contNo: String? = null,
    var appntName: String,
    var productName: String,
    var recordTime: String,
    var bankCode: String,
    var recordMode: String?,
    var isRectify: Boolean = false,
    var applyOrPolicyCode: String? = null
): Parcelable
