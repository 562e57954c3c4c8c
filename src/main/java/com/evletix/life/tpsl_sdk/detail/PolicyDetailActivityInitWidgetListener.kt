/*
 * On click, this builds the activity's add-policy dialog once from applicantList, then shows it
 * with outside-touch cancelling enabled.
 */
package com.evletix.life.tpsl_sdk.detail

import android.view.View
import com.evletix.life.tpsl_sdk.detail.ui.AddPolicyDialog

internal class PolicyDetailActivityInitWidgetListener(
    val activity: PolicyDetailActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The dialog is cached on the activity, so later clicks reuse it instead of rebuilding it.
        if (activity.dialog == null) {
            val builder = AddPolicyDialog.Builder()
            activity.dialog = builder
                .setContext(activity)
                .setPolicyList(activity.applicantList)
                .setOnConfirmListener(PolicyDetailActivityConfirmListener(this))
                .build()
        }

        activity.dialog?.show()
        activity.dialog?.setCanceledOnTouchOutside(true)
    }
}
