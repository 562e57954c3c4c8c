/*
 * Keeps one process-wide registry of upload tasks keyed by task id, starting or resuming each task
 * as it is registered and passing cancel requests on.
 */
package com.evletix.life.tpsl_sdk.upload.service

class UploadManager private constructor() {

    /**
     * Reusing an id replaces the stored task without cancelling the earlier one.
     */
    private val tasks = HashMap<String, UploadTask>()

    private object Holder {
        val holder = UploadManager()
    }

    fun submit(taskId: String, task: UploadTask) {
        tasks[taskId] = task
        task.run()
    }

    fun resume(taskId: String, task: UploadTask){
        tasks[taskId] = task
        task.resume()
    }

    fun getUploadTask(taskId: String) = tasks[taskId]

    /**
     * Clears the listener before dropping the task so no further callbacks arrive; the task itself
     * is not cancelled.
     */
    fun remove(taskId:String){
        tasks[taskId]?.let {
            it.setUploadListener(null)
        }
        tasks.remove(taskId)
    }

    fun cancel(taskId:String){
        tasks[taskId]?.let {
            it.cancel()
        }
    }

    fun cancelAll(){
        for (entry in tasks.entries) {
            entry.value.cancel()
        }
    }

    companion object {
        /**
         * The Holder object is initialized on first access to instance.
         */
        val instance = Holder.holder
    }
}
