/*
 * Presenter contract whose one call starts loading the policy list for its view.
 */
package com.evletix.life.tpsl_sdk.main.pending.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface IPendingPresenter : BasePresenter<IPendingView> {
    fun loadPolicyList()
}
