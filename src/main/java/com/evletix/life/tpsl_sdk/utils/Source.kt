/*
 * Fixed string values naming each app source, kept as compile-time constants.
 */
package com.evletix.life.tpsl_sdk.utils

object Source {
    const val SL_App = "SLApp"
    const val TPSL_APP = "TPSLApp"
    const val TP_BB = "BBApp"
    const val TP_BANK = "BBApp_BANK"
    const val TP_HY = "FTApp"
    const val TP_YXX = "BCApp"
}
