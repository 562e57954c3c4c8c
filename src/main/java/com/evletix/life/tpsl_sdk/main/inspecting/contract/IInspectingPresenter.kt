/*
 * Presenter contract with a single request that fetches the policy list.
 */
package com.evletix.life.tpsl_sdk.main.inspecting.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface IInspectingPresenter : BasePresenter<IInspectingView> {

    fun loadPolicyList()
}
