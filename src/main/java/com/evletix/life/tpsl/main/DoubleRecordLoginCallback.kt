/*
 * Handles the SDK login result: a failure shows the finish dialog, and a success finishes
 * MainActivity after 1000 ms.
 */
package com.evletix.life.tpsl.main

import com.evletix.life.tpsl_sdk.login.TPSL

class DoubleRecordLoginCallback(val activity: MainActivity) : TPSL.LoginCallback {
    override fun onLogin(success: Boolean, desc: String, code: Int) {
        if (!success) {
            // Code -1 shows desc as given; any other code goes through getErrorMessageByCode.
            activity.showFinishDialog(if (code != -1) activity.getErrorMessageByCode(code) else desc)
        } else {
            activity.handler.postDelayed(LoginFinishRunnable(this), 1000)
        }
    }
}
