/*
 * View callbacks for the outcome of adding a task.
 */
package com.evletix.life.tpsl_sdk.task.result

import com.evletix.life.tpsl_sdk.base.BaseView

interface ITaskQueryResultView : BaseView {
    fun addTaskSucc()
    fun addTaskFail(message: String)
}
