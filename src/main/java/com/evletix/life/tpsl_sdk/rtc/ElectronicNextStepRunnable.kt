/*
 * Shows MeetingActivity's electronic next step. Clicking it sets the sign-fail reason on
 * remoteSignView and opens its skip dialog; each step does nothing while that view is null.
 */
package com.evletix.life.tpsl_sdk.rtc

import android.view.View

import com.evletix.life.tpsl_sdk.R

internal class ElectronicNextStepRunnable(
    private val activity: MeetingActivity
) :
    Runnable {
    override fun run() {
        activity.showElectronicNextStep(true, View.OnClickListener {
            activity.remoteSignView?.let {
                it.setFailReason(activity.resources.getString(R.string.sign_fail_tpsl))
            }
            activity.remoteSignView?.showSkipDialog()
        })
    }
}
