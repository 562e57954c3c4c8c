/*
 * PASS/PASS_CORE, NONEED/NONEED_CORE and SELLBACK/SELLBACK_CORE differ only by letter case, so
 * status codes must be compared case-sensitively.
 */
package com.evletix.life.tpsl_sdk.utils

/**
 *  以下是投保书的状态
 */
object STATUS {
    const val WAITING = "X"
    const val PENDING = "W"
    const val PARSING = "D"
    const val UPLOADING = "J"
    const val UPLOAD = "K"
    const val RECTIFICATION = "L"
    const val INSPECTING = "M"
    const val CIRCULATION = "B"
    const val PASS = "s"
    const val PASS_CORE = "S"
    const val NONEED = "p"
    const val NONEED_CORE = "P"
    const val SELLBACK = "q"
    const val SELLBACK_CORE = "Q"
    const val TRIAL = "T"
}
