/*
 * Callbacks through which the presenter reports the query outcome: a result object on success, or
 * a message on failure.
 */
package com.evletix.life.tpsl_sdk.bank.inspect.contract

import com.evletix.life.tpsl_sdk.bank.service.model.PolicyInspectResult
import com.evletix.life.tpsl_sdk.base.BaseView

interface IBankInspectQueryView : BaseView {

    fun queryPolicyInspectResultSucc(result: PolicyInspectResult)

    fun queryPolicyInspectResultFail(msg:String)

}
