/*
 * Carries a recording number, steps that Gson fills from the JSON key "points", an AI check, and a
 * broadcast flag kept as a String.
 */
package com.evletix.life.tpsl_sdk.service.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class RecordSteps(
    val recordingNo: String,
    @SerializedName("points")
    val steps: ArrayList<StepItem>,
    val aiCheck: AICheck,
    val isBroadcast: String
)
