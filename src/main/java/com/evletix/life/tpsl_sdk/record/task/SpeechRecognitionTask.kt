/*
 * Runs one speech-check step. start notifies the callback and opens the WSManager connection. The
 * step then ends in one of two ways. recognizeSucc reports a passing PreviewResult, closes the
 * connection and signals success. stop reports a failing result only if no success came first,
 * closes the connection and signals that the task finished.
 */
package com.evletix.life.tpsl_sdk.record.task

import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.service.WSManager
import com.evletix.life.tpsl_sdk.service.model.CheckItem
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.MappingUtils

internal class SpeechRecognitionTask(
    private val owner: LifecycleOwner,
    private val stepItem: StepItem,
    private val stepStartTime: Int,
    private val speechFinishTime: Int
) : AITask(owner) {

    private var recognitionSucc = false

    fun recognitionSucc(): Boolean {
        return recognitionSucc
    }

    override fun start() {

        callBack.onTaskStart()

        // 打开wss连接
        WSManager.instance.start()
    }

    override fun stop() {
        hasCallStopMethod = true

        // Only the first postCheck item's answerer role goes into the failure message, and the
        // role is empty when there is no answerer.
        val checkItem: CheckItem = stepItem.postCheck[0]
        val answerer = checkItem?.vaR?.answerer
        val role = if (answerer != null) MappingUtils.mapRole2String(answerer.role) else ""

        // Stopping without a prior success reports a result whose sixth argument is false, where
        // recognizeSucc passes true.
        val previewResult = PreviewResult(
            stepItem.stepID, stepItem.stepName, stepStartTime, speechFinishTime, true, false, "未听到${role}肯定回答"
        ).also {
            if (!recognitionSucc) callBack.onRecognitionResult(it)
        }

        // 关闭wss连接
        WSManager.instance.destroy()

        callBack.onTaskFinished()
    }

    fun recognizeSucc() {
        // Once stop has run, a late success is dropped, so a success can never follow the failure
        // result.
        if (hasCallStopMethod) return

        recognitionSucc = true

        PreviewResult(stepItem.stepID, stepItem.stepName, stepStartTime, speechFinishTime, true, true).also {
            callBack.onRecognitionResult(it)
        }

        // 关闭wss连接
        WSManager.instance.destroy()

        // 通知上层识别成功
        callBack.onRecognitionSucc()
    }

}
