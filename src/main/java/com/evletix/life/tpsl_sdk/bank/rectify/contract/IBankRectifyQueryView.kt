/*
 * View callbacks for the inspection query: success carries the result and the code that was
 * queried, and failure carries a message.
 */
package com.evletix.life.tpsl_sdk.bank.rectify.contract

import com.evletix.life.tpsl_sdk.bank.service.model.PolicyInspectResult
import com.evletix.life.tpsl_sdk.base.BaseView

interface IBankRectifyQueryView : BaseView {
    fun queryPolicyInspectResultSucc(result: PolicyInspectResult, applyOrPolicyCode:String)
    fun queryPolicyInspectResultFail(msg: String)
}
