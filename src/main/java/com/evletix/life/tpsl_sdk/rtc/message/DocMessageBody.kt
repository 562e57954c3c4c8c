/*
 * Describes one document step in a message: its point, progress, talk text, document item,
 * nullable signer list, and QR-code and signing flags.
 */
package com.evletix.life.tpsl_sdk.rtc.message

import com.evletix.life.tpsl_sdk.service.model.DocItem

data class DocMessageBody(
     val pointID: String,
     val pointName: String,
     val currentProgress: String,
     val talkContent: String,
     val signers: ArrayList<String>?,
     val docInfo: DocItem,
     val hasQrCode: Boolean,
     val signDoc: Boolean //是否需要签章
)
