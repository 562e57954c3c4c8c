/*
 * Base for recognition tasks bound to a LifecycleOwner: building one registers it as an observer,
 * and the owner's ON_DESTROY cancels the shared job. Subclasses implement start and stop and
 * report through CallBack, which callBack() must set first.
 */
package com.evletix.life.tpsl_sdk.record.task

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.evletix.life.tpsl_sdk.record.model.PreviewResult

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

/**
 * 识别任务基类
 */
abstract class AITask(private val owner: LifecycleOwner):LifecycleObserver {

    /**
     * Reading this before callBack() runs throws UninitializedPropertyAccessException.
     */
    protected lateinit var callBack: CallBack
    //任务是否调用了stop方法
    protected var hasCallStopMethod:Boolean = false
    protected var job: CompletableJob = Job()

    interface CallBack {
        fun onTaskStart()
        fun onTaskFinished()
        fun onRecognitionResult(result: PreviewResult)
        fun onRecognitionSucc()
        fun onFaceRecognitionResult(success: Boolean, desc: String)
        fun onCountDown()
    }

    fun callBack(callBack: CallBack){
        this.callBack = callBack
    }

    init {
        owner.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(){
        // A cancelled Job cannot be restarted, so any child launched under it afterwards is
        // cancelled at once.
        job.cancel()
    }

    abstract fun start()
    abstract fun stop()
}
