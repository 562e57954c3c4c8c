/*
 * Closes the callback's activity when it is posted after a successful login.
 */
package com.evletix.life.tpsl.main

internal class LoginFinishRunnable(private val callback: DoubleRecordLoginCallback) : Runnable {
    override fun run() {
        callback.activity.finish()
    }
}
