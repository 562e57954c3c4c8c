/*
 * Declares the query screen's two results: a QueryPolicyResponse on success, or a message string
 * on failure.
 */
package com.evletix.life.tpsl_sdk.task.query

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.QueryPolicyResponse

interface ITaskQueryView : BaseView{
    //投保单号查询成功返回
    fun queryPolicySucc(result: QueryPolicyResponse)
    //投保单号查询失败返回
    fun queryPolicyFail(message: String)
}
