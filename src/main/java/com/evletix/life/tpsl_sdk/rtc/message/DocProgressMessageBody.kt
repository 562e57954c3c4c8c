/*
 * Value object pairing a DocInfo and point ID with percentages and a bottom flag.
 */
package com.evletix.life.tpsl_sdk.rtc.message

import java.util.ArrayList

data class DocProgressMessageBody(
    val atBottom: Boolean,
    val docInfo: DocInfo,
    val pointID: String,
    val readPercent: ArrayList<Int>
)
