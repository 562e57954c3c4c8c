/*
 * Receiver that AppApplication registers with LocalBroadcastManager for the local logout action.
 */
package com.evletix.life.tpsl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class LogoutReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
