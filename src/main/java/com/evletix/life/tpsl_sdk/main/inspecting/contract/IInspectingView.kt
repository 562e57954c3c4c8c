/*
 * Callbacks that give the view either the policy list or an error code with its message.
 */
package com.evletix.life.tpsl_sdk.main.inspecting.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem

import java.util.ArrayList

interface IInspectingView : BaseView {
    fun loadSucc(list: ArrayList<PolicyListItem>)

    fun loadFail(exceptionType: Int, errorMessage: String)
}
