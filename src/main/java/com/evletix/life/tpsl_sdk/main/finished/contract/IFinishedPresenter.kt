/*
 * Presenter contract that the finished-list fragment calls to start a load.
 */
package com.evletix.life.tpsl_sdk.main.finished.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface IFinishedPresenter : BasePresenter<IFinishedView> {
    fun loadPolicyList()
}
