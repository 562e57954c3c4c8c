/*
 * Integer QR code states start at 1, so 0 matches no state.
 */
package com.evletix.life.tpsl_sdk.utils

object QRCodeStatus {
    //未被扫描
    const val NOT_SCANNED = 1

    //已被扫描
    const val SCANNED = 2

    //已经过期
    const val OVERDUE = 3
}
