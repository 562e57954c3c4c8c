/*
 * TrialPresenter sends the loaded list or a failure message through these callbacks, and
 * hideLoading follows.
 */
package com.evletix.life.tpsl_sdk.trial.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem

interface ITrialView: BaseView {

    fun loadTrialPolicySucc(list: ArrayList<PolicyListItem>)

    fun loadTrialPolicyFail(message: String)

}
