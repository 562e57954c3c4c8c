/*
 * Parcelable record of one quality-check point: its name, check result and failure reason, all
 * nullable and mutable.
 */
package com.evletix.life.tpsl_sdk.bank.service.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class StepQCResult(
    var pointName: String?,//质检点名称
    var pointCheck: String?,//检查结果
    var pointCheckDesc: String?//质检不通过原因
) : Parcelable
