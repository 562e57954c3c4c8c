/*
 * Contract for starting the inspection query with an application or policy code and a bank code.
 */
package com.evletix.life.tpsl_sdk.bank.inspect.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface IBankInspectQueryPresenter : BasePresenter<IBankInspectQueryView> {

    fun queryPolicyInspectResult(applyOrPolicyCode: String, bankCode: String)
}
