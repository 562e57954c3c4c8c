/*
 * Declares the contract for loading policy detail: the presenter takes three String arguments, and
 * the view gets either a list of PolicyDetailItem and a ConfigResponse in one call, or a failure
 * message.
 */
package com.evletix.life.tpsl_sdk.rectify.fragment.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem

interface RectifyPolicyDetailContract {
    interface IRectifyPolicyDetailView : BaseView {
        fun loadSucc(list: ArrayList<PolicyDetailItem>, response: ConfigResponse)
        fun loadFail(message: String)
    }

    interface IRectifyPolicyDetailPresenter: BasePresenter<IRectifyPolicyDetailView> {
        fun loadPolicyDetail(nums : String, recordType : String, configCodes : String)
    }
}
