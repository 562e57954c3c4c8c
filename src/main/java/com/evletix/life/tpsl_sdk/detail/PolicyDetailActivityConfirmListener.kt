/*
 * When the add-policy dialog confirms, this forwards the chosen policies to the presenter's
 * loadPolicyDetail, along with the activity's record type, config codes and trial flag.
 */
package com.evletix.life.tpsl_sdk.detail

import com.evletix.life.tpsl_sdk.detail.ui.AddPolicyDialog
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem

internal class PolicyDetailActivityConfirmListener(
    val initWidgetListener: PolicyDetailActivityInitWidgetListener
) : AddPolicyDialog.OnConfirmListener {
    override fun onConfirm(policyList: ArrayList<PolicyListItem>) {
        // The last argument is true only when the activity's from value equals "trial".
        initWidgetListener.activity.presenter.loadPolicyDetail(
            policyList,
            initWidgetListener.activity.recordType,
            initWidgetListener.activity.configCodes,
            initWidgetListener.activity.from == "trial"
        )
    }
}
