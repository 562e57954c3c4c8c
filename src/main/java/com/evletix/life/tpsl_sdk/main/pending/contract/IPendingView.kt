/*
 * View contract for the policy list outcome: the loaded items, or a numeric failure type with a
 * message ready for display.
 */
package com.evletix.life.tpsl_sdk.main.pending.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem

interface IPendingView : BaseView {
    /**
     * return data.
     * 返回数据
     * */
    fun loadSucc(list: ArrayList<PolicyListItem>)

    /**
     * return exception message
     * 请求异常信息
     * */
    fun loadFail(exceptionType: Int, errorMessage: String)
}
