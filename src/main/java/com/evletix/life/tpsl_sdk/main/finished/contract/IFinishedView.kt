/*
 * View callbacks the presenter calls with either the loaded list or a failure.
 */
package com.evletix.life.tpsl_sdk.main.finished.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem

interface IFinishedView : BaseView {
    fun loadSucc(list: ArrayList<PolicyListItem>)
    fun loadFail(exceptionType: Int, errorMessage: String)
}
