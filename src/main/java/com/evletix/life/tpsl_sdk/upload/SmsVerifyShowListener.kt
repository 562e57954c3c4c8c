/*
 * Forwards the platform show callback to the wrapped SmsVerifyDialog's onShow, ignoring the
 * DialogInterface argument.
 */
package com.evletix.life.tpsl_sdk.upload

import android.content.DialogInterface
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog

internal class SmsVerifyShowListener(private val dialog: SmsVerifyDialog) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        this.dialog.onShow()
    }
}
