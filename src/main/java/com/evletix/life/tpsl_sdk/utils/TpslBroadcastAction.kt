/*
 * Holds the broadcast action string named for the app logout event.
 */
package com.evletix.life.tpsl_sdk.utils

object TpslBroadcastAction {
    const val TPSL_APP_LOGOUT = "com.evletix.life.tpsl.logout"
}
