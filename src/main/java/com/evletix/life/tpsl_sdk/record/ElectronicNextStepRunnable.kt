/*
 * Runnable that has the activity show its electronic next-step control enabled. A click on that
 * control sets the sign-failure reason from a string resource on the electronic sign view, then
 * opens its skip dialog.
 */
package com.evletix.life.tpsl_sdk.record

import android.view.View

import com.evletix.life.tpsl_sdk.R

class ElectronicNextStepRunnable(private val activity: RecordActivity) : Runnable {

    override fun run() {
        activity.showElectronicNextStep(
            true,
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Both calls use safe calls, so the click does nothing while
                    // electronicSignView is null.
                    activity.electronicSignView?.setFailReason(
                        activity.resources.getString(
                            R.string.sign_fail_tpsl
                        )
                    )
                    activity.electronicSignView?.showSkipDialog()
                }
            }
        )
    }
}
