/*
 * Base presenter that holds the attached view and one shared coroutine job. Reading view before
 * attach throws, and detach cancels the job.
 */
package com.evletix.life.tpsl_sdk.base

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

open class BasePresenterImpl<V : BaseView> : BasePresenter<V> {
    protected val job: CompletableJob = Job()
    lateinit var view: V
        protected set

    override fun attach(view: V) {
        this.view = view
    }

    override fun detach() {
        job.cancel() //cancel the job
    }
}
