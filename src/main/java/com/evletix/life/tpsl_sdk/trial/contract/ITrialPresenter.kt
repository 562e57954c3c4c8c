/*
 * Presenter contract paired with ITrialView, where loadTrialPolicy starts the policy list load.
 */
package com.evletix.life.tpsl_sdk.trial.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface ITrialPresenter : BasePresenter<ITrialView> {
    /**
     * 加载在途保单
     */
    fun loadTrialPolicy()
}
