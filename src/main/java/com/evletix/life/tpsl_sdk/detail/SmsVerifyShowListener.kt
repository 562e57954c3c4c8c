/*
 * Relays a show event to the given SmsVerifyDialog's onShow and ignores the DialogInterface passed
 * in.
 */
package com.evletix.life.tpsl_sdk.detail

import android.content.DialogInterface
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog

class SmsVerifyShowListener(private val smsVerifyDialog: SmsVerifyDialog) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        smsVerifyDialog.onShow()
    }
}
