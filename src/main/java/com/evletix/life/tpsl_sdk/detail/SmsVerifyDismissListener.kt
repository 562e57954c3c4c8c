/*
 * Relays a dismiss event to the given SmsVerifyDialog's onDismiss and ignores which
 * DialogInterface was dismissed.
 */
package com.evletix.life.tpsl_sdk.detail

import android.content.DialogInterface
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog

class SmsVerifyDismissListener(private val smsVerifyDialog: SmsVerifyDialog) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        smsVerifyDialog.onDismiss()
    }
}
