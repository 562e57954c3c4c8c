/*
 * Pairs a step ID with a mutable ArrayList of preview results.
 */
package com.evletix.life.tpsl_sdk.service.model

import com.evletix.life.tpsl_sdk.record.model.PreviewResult

import java.util.ArrayList

data class StepIndex(
    val stepID: String,
    val stepList: ArrayList<PreviewResult>
)
