/*
 * Polls the latest camera frame every 300 ms, runs the local caption detector for the expected
 * policy titles inside rect, and on each hit saves the frame and uploads it to the
 * title-recognition service. start() builds the captions and schedules the poll. stop() cancels it
 * and reports a PreviewResult through callBack. Without useRecogRes the verdict is whether any
 * local detection happened. With it, service responses strike confirmed titles from titleList, and
 * the verdict waits for the last answer. start() must run before stop(), since runnable and
 * titleList are lateinit.
 */
package com.evletix.life.tpsl_sdk.record.task

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LifecycleOwner

import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.TitleRecogItem
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import com.evletix.life.tpsl_sdk.utils.withContextUI
import com.evletix.tpaiface_doublerecording.Caption
import com.evletix.tpaiface_doublerecording.CaptionList
import com.evletix.tpaiface_doublerecording.tpdr_ai

import com.google.gson.Gson

import java.util.concurrent.atomic.AtomicInteger

/**
 * timeStamp and speechFinishTime are copied into every PreviewResult. rect bounds the detector and
 * is also sent to the service as JSON.
 */
class TitleRecognitionTask(private val owner: LifecycleOwner, val mediaData: IMediaData, val recordingAI: tpdr_ai, val stepItem: StepItem, val rect: Rect, val timeStamp: Int, val speechFinishTime: Int, val storagePath: String, val isFrontCamera: Boolean, val useRecogRes: Boolean = false) : AITask(owner) {

    /**
     * Re-posts itself after each run, so the single removeCallbacks in stop() ends the whole
     * polling chain.
     */
    private lateinit var runnable : Runnable
    /**
     * Bound to the main looper, so each tick and its read of image data run on the UI thread,
     * while decoding and detection go to the common pool.
     */
    val handler = Handler(Looper.getMainLooper())
    private val width: Int
    private val height: Int

    /**
     * Assigned just before each onRecognitionResult call.
     */
    lateinit var result: PreviewResult

    @Volatile
    var captureSucc = false
    /**
     * Expected titles not yet confirmed by the service. An empty list at verdict time means a
     * pass, which also happens when policyTitles was empty.
     */
    lateinit var titleList: ArrayList<String>

    @Volatile
    var requestCnt = AtomicInteger(0)

    // Set by stop(). With useRecogRes the verdict is reported once, after this is set and the last
    // upload has answered, and detections still in work start no new upload.
    @Volatile
    var stopped = false


    init {
        width = mediaData.getImageWidth()
        height = mediaData.getImageHeight()
    }

    override fun start() {
        callBack.onTaskStart()

        recordingAI.clear()
        Log.d("titleRecognitionTask", "rect = " + rect.toString())

        titleList = arrayListOf()
        // Only the first postCheck entry is used, and its ptR must be non-null or the !! throws.
        val policyTitles : List<TitleRecogItem> = stepItem.postCheck[0].ptR!!.policyTitles
        for(item in policyTitles) {
            titleList.add(item.expectedTitle)
        }

        // 生成captionList
        val captionList = CaptionList()
        for(title in titleList) {
            val caption = Caption()
            caption.caption_text = title
            captionList.add(caption)
        }

        runnable = object: Runnable {

            override fun run() {

                val imageData = mediaData.getImageData()

                launchCommonPool {
                    // 解码
                    val bitmap = decode2Bitmap(imageData)
                    // The last argument is 1 for the front camera and 0 otherwise.
                    val result = recordingAI.detectCaptionWithQuality(captionList, bitmap, rect, if (isFrontCamera) 1 else 0)
                    Log.d("titleRecognitionTask", "isFrontCamera = " + isFrontCamera + ", object size = " + result.`object`.size)
                    // 是否检测到
                    if(!stopped && !result.`object`.isEmpty()) {
                        captureSucc = true

                        // Counted before the save and upload, so a stop() arriving meanwhile sees
                        // a pending request and leaves the report to the response handler.
                        requestCnt.incrementAndGet()
                        // 保存截图
                        val imagePath = BitmapUtils.save2File(storagePath, bitmap);
                        // 标题识别
                        requestTitleRecognition(imagePath)
                    }
                }

                // Scheduled without waiting for the launched work, so detections of successive
                // frames can overlap.
                handler.postDelayed(this, 300);
            }
        }

        handler.postDelayed(runnable, 300);
    }

    override fun stop() {
        handler.removeCallbacks(runnable);
        stopped = true

        // With useRecogRes the verdict comes from the service responses instead, unless nothing
        // was detected. Here a single local detection is enough to pass.
        if(!useRecogRes || !captureSucc) {
            // Also covers useRecogRes with no hit. Example: one hit gives passed true with the
            // pass message, and none gives false with the not-found message.
            result = PreviewResult(stepItem.stepID, stepItem.stepName, timeStamp, speechFinishTime, true, captureSucc, if (captureSucc) "通过" else "未识别到标题")
            callBack.onRecognitionResult(result)
        } else if(requestCnt.get() == 0) {
            // Every upload has already answered, so the verdict is reported here.
            result = PreviewResult(stepItem.stepID, stepItem.stepName, timeStamp, speechFinishTime, true, titleList.isEmpty(), if (titleList.isEmpty()) null else titleList.toString() + "没有检测到")
            callBack.onRecognitionResult(result)
        }

        // Fires even while uploads are pending, so with useRecogRes the result can arrive after
        // onTaskFinished.
        callBack.onTaskFinished()
    }

    // 请求标题识别
    private suspend fun requestTitleRecognition(filePath: String) = withContextCommonPool {
        val focusRectJson: String =  Gson().toJson(rect)
        val policyTitleJson : String = Gson().toJson(stepItem.postCheck[0].ptR!!.policyTitles)
        // 生成流水单号
        val sequenceNo = StringUtils.generateSequenceNo()

        val params : Map<String, String> = mapOf("focusRect" to focusRectJson, "policyTitles" to policyTitleJson, "sequenceNo" to sequenceNo)
        val fileParams : Map<String, String> = mapOf("imageFile" to filePath)

        // 构建请求
        val request = RequestUtils.createMultipartRequest(params, fileParams)
        val service = ServiceManager.instance.createService((RecordService::class.java))
        try {
            // Errors from the call are rethrown here and handled by the catch below.
            val titleRecognitionRes = service.getTitleRecogResult(request).blockingFirst()

            withContextUI {
                if (useRecogRes) {
                    requestCnt.decrementAndGet()
                    if (titleRecognitionRes.isSuccess && titleRecognitionRes.data != null) {
                        val data = titleRecognitionRes.data
                        // Only a successful response naming a still-listed title removes it, so
                        // repeated confirmations of one title change nothing.
                        if (data.success && titleList.contains(data.result.policyTitle)) {
                            titleList.remove(data.result.policyTitle)
                        }
                    }

                    // compareAndSet(0, 0) leaves the counter unchanged and returns true only when
                    // it reads zero, so a result is reported only after the task has stopped and
                    // the last pending upload has answered.
                    if(stopped && requestCnt.compareAndSet(0,0)) {
                        if(titleList.isEmpty()) {
                            result = PreviewResult(stepItem.stepID, stepItem.stepName, timeStamp, speechFinishTime, true, true)
                            callBack.onRecognitionResult(result)
                        } else {
                            result = PreviewResult(stepItem.stepID, stepItem.stepName, timeStamp, speechFinishTime, true, false, titleList.toString() + "没有检测到")
                            callBack.onRecognitionResult(result)
                        }

                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            withContextUI {
                if (useRecogRes) {
                    // A failed upload counts as answered but removes no title, so the verdict can
                    // still be reported, with that title missing.
                    requestCnt.decrementAndGet()
                    if(stopped && requestCnt.compareAndSet(0,0)) {
                        if(titleList.isEmpty()) {
                            result = PreviewResult(stepItem.stepID, stepItem.stepName, timeStamp, speechFinishTime, true, true)
                            callBack.onRecognitionResult(result)
                        } else {
                            result = PreviewResult(stepItem.stepID, stepItem.stepName, timeStamp, speechFinishTime, true, false, titleList.toString() + "没有检测到")
                            callBack.onRecognitionResult(result)
                        }
                    }
                }
            }
        }
    }

    private fun decode2Bitmap(data: ByteArray): Bitmap {
        if(isFrontCamera) {
            return BitmapUtils.decode2Bitmap(data, width, height)
        }
        return BitmapUtils.decode2Bitmap(data, width, height)
    }
}
