package com.evletix.life.tpsl_sdk.bank.service.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 投保结果
 */
@Parcelize
data class PolicyInspectResult(


        var busiNum: String?,

        var bankCode: String?,

        var bankName: String?,

        var recordType: String?,

        var productName: String?,

        var latestRecordStatus: String?,

        var lastRecordTime: String?,

        var lastUploadTime: String?,

        var lastQcTime: String?,

        var appnt: Appnt?,

        var stepQCResults: ArrayList<StepQCResult>?


) : Parcelable
