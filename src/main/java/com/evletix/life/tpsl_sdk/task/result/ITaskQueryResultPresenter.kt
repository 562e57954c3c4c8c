/*
 * Presenter contract for the query result screen, which only submits add-task requests.
 */
package com.evletix.life.tpsl_sdk.task.result

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.AddTaskRequest

interface ITaskQueryResultPresenter : BasePresenter<ITaskQueryResultView> {
    fun addTask(request: AddTaskRequest)
}
