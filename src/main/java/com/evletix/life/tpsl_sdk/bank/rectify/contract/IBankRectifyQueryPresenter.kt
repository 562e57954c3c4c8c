/*
 * Presenter contract that queries a policy inspection result for a policy code and bank.
 */
package com.evletix.life.tpsl_sdk.bank.rectify.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface IBankRectifyQueryPresenter : BasePresenter<IBankRectifyQueryView> {
    fun queryPolicyInspectResult(applyOrPolicyCode:String, bankCode:String)
}
