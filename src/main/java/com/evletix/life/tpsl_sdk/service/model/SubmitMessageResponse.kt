/*
 * Holds the result for a submitted message; the point id and audio URL list may be null.
 */
package com.evletix.life.tpsl_sdk.service.model

import java.util.ArrayList

data class SubmitMessageResponse(
    val msgId: Long,
    val msgType: String,
    val pointId: String?,
    val audioUrls: ArrayList<String>?
)
