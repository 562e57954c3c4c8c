/*
 * Declares the presenter for the query screen, bound to ITaskQueryView, with one call that submits
 * a QueryPolicyRequest.
 */
package com.evletix.life.tpsl_sdk.task.query

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.QueryPolicyRequest

interface ITaskQueryPresenter : BasePresenter<ITaskQueryView>{
    /**
     * 投保单号查询
     */
    fun queryPolicy(request: QueryPolicyRequest)
}
