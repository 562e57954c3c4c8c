/*
 * Sends an add-task request through the task service and reports the outcome to the attached view.
 * The loading indicator is shown before the coroutine starts and hidden in the finally block. That
 * way the success, server-reported failure and thrown-error paths each end with it hidden.
 */
package com.evletix.life.tpsl_sdk.task.result

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.TaskService
import com.evletix.life.tpsl_sdk.service.model.AddTaskRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class TaskQueryResultPresenter(private val context: Context) : BasePresenterImpl<ITaskQueryResultView>(),
    ITaskQueryResultPresenter {

    private val service: TaskService = ServiceManager.instance
        .createService(TaskService::class.java)

    override fun addTask(request: AddTaskRequest) {
        view.showLoading("处理中...")

        launchUI(job) {
            try {
                // The service call runs inside withContextCommonPool. blockingFirst waits for the
                // first response the stream emits, and a stream error surfaces as an exception
                // caught below.
                val temp = withContextCommonPool {
                    service.addTask(RequestUtils.createRequest(request))
                        .blockingFirst()
                }

                // Success needs both the flag and non-null data, so a successful flag with null
                // data is reported as a failure.
                if (temp.isSuccess && temp.data != null) {
                    view.addTaskSucc()
                } else {
                    // Falls back to the localized generic message when the server sends no
                    // message.
                    val msg = temp.message ?: context.resources.getString(R.string.data_abnormal_tpsl)
                    view.addTaskFail(msg)
                }

            } catch (e: Throwable) {
                view.addTaskFail(e.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }
}
