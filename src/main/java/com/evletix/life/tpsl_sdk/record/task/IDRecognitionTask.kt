/*
 * Polls camera frames every 300 ms on the main thread, runs each one through the card detector,
 * and tallies detections per card kind: ID back, ID front and practising certificate. For each
 * kind it keeps a copy of the highest-quality frame seen. Once every needed side reaches
 * STOP_TASK_NUM detections, it saves the kept frames to files, posts them to the recognition
 * service and ends polling through stopTask. start must run first because it builds the runnable
 * that stopTask and stop cancel. useRecogRes decides whether the task reports its own preview
 * result or lets the service response do it.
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
import com.evletix.life.tpsl_sdk.service.model.CheckItem
import com.evletix.life.tpsl_sdk.service.model.Person
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.CertiType
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import com.evletix.tpaiface_doublerecording.tpdr_ai
import com.google.gson.Gson

/**
 * 身份证识别任务(唯一操作线程为主线程，except in runnable)
 */
class IDRecognitionTask(
    private val owner: LifecycleOwner,
    private val mediaData: IMediaData, // 图像数据源
    private val recordingAI: tpdr_ai, // 算法识别对象
    private val stepItem: StepItem, // 录制步骤
    private val rect: Rect, // 识别区域
    private val timeStamp: Int, // 步骤开启时间戳
    private val speechFinishTime: Int, // 语音结束时间
    private val storagePath: String, // 文件存放目录
    private val isFrontCamera: Boolean, // 是否是前置摄像头
    private var useRecogRes: Boolean = false, // 是否使用接口识别结果
) : AITask(owner) {
    companion object {
        /**
         * Number of detections a card kind needs before it counts as captured. Detections need not
         * be consecutive, because the counters only ever grow.
         */
        const val STOP_TASK_NUM = 3
    }
    // 身份证相关
    private var captureIDFront = false
    /**
     * These flags turn true once the matching counter reaches STOP_TASK_NUM, and they are never
     * cleared back to false.
     */
    private var captureIDBack = false
    private var captureIDWork = false
    private var idFrontCnt = 0 // 身份证正面计数
    private var idBackCnt = 0 // 身份证反面计数
    private var idWorkCnt = 0 // 执业证计数
    /**
     * Each array holds a copy of the best frame of its kind. It is assigned only when a
     * detection's quality beats the stored quality for that kind.
     */
    private lateinit var idFrontData: ByteArray
    private lateinit var idBackData: ByteArray
    private lateinit var idWorkData: ByteArray
    /**
     * Bound to the main looper, so every tick of the runnable runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The default covers both sides. start overwrites both flags from the step's side setting.
     */
    private var needIDFront = true // 是否需要身份证证正面
    private var needIDBack = true // 是否需要身份证反面

    private lateinit var runnable: Runnable
    private lateinit var result: PreviewResult
    /**
     * Read once at construction, so every frame is decoded with these dimensions.
     */
    private val width = mediaData.getImageWidth()
    private val height = mediaData.getImageHeight()
    /**
     * Counts the polling ticks. It is checked before it is incremented, so onCountDown fires from
     * the seventeenth tick on, about 5.1 s after start.
     */
    private var cnt = 0
    /**
     * Makes the upload-and-stop path run at most once. A detection still in flight after stopTask
     * can update counts and kept frames, but it cannot upload again.
     */
    private var hasStop = false
    /**
     * Starting at Int.MIN_VALUE lets the first real quality value replace it.
     */
    private var frontQuality = Int.MIN_VALUE
    private var backQuality = Int.MIN_VALUE
    private var workQuality = Int.MIN_VALUE
    /**
     * Keeps the constructor value so that start can restore useRecogRes after a run changed it.
     */
    private val initialUseRecogRes = useRecogRes

    override fun start() {
        // Reset on every start to the value given at construction, which decides whether stopTask
        // and stop report the preview result themselves or wait for the recognition response.
        useRecogRes = initialUseRecogRes

        callBack.onTaskStart()
        recordingAI.clear()
        Log.d("idRecognitionTask", "rect = $rect")

        // side 1 means front only, 2 means back only, and 3 or a missing setting means both. For
        // example, side 2 gives needIDFront false and needIDBack true.
        val item = stepItem.postCheck[0] as CheckItem?
        val side = item?.idR?.side ?: 3
        needIDFront = side == 1 || side == 3
        needIDBack = side == 2 || side == 3
        // Each tick grabs a frame on the main thread and launches detection on it. It then
        // reschedules itself right away, without waiting for that detection to finish.
        runnable = object : Runnable {
            override fun run() {
                if (cnt >= 16) {
                    callBack.onCountDown()
                }
                // Taken before the coroutine starts, so the detection and any kept copy both use
                // this exact frame.
                val imageData = mediaData.getImageData()

                launchUI {
                    val result = withContextCommonPool {
                        // The last argument is 1 for the front camera and 0 otherwise.
                        val bitmap = decode2Bitmap(imageData)
                        return@withContextCommonPool recordingAI.detectIDCardWithQuality(
                            bitmap,
                            rect,
                            if (isFrontCamera) 1 else 0
                        )
                    }

                    // An empty quality list becomes Int.MIN_VALUE. That never beats the initial
                    // stored quality, so such a frame is counted but not kept.
                    val quality = if (result.quality.isEmpty()) Int.MIN_VALUE else result.quality[0]
                    Log.d(
                        "idRecognitionTask",
                        "iou = ${result.iou}, " +
                                "rect_type = ${result.rect_type}, " +
                                "object = ${result.`object`.size}, " +
                                "quality = $quality"
                    )

                    // A back detection is ignored when the back is not needed. The same holds for
                    // the front branch below.
                    if (result.rect_type == 0 && needIDBack) {
                        //身份证反面
                        idBackCnt++
                        captureIDBack = idBackCnt >= STOP_TASK_NUM
                        // The comparison is strict, so on equal quality the earlier frame stays.
                        if (quality > backQuality) {
                            backQuality = quality
                            // Copied so that the kept frame does not depend on any buffer that
                            // getImageData hands out later.
                            idBackData = imageData.copyOf()
                        }
                        // With both sides needed, whichever side reaches the threshold second
                        // uploads both. For example, back reaches 3 while front is at 1, so
                        // nothing happens; when front later hits 3, its branch uploads front (side
                        // 1) and then back (side 2).
                        if (captureIDBack && !hasStop) {
                            if (!needIDFront) {
                                // 只需要反面
                                hasStop = true
                                // The third argument is the certificate type that
                                // requestIDRecognition puts into the person JSON and checks
                                // against CertiType.
                                requestIDRecognition(
                                    BitmapUtils.save2File(storagePath, decode2Bitmap(idBackData)),
                                    2,
                                    1
                                )
                                stopTask()
                            } else {
                                if (captureIDFront) {
                                    // 即需要正面，又需要反面，且正面已经保存好
                                    hasStop = true
                                    requestIDRecognition(
                                        BitmapUtils.save2File(
                                            storagePath,
                                            decode2Bitmap(idFrontData)
                                        ), 1, 1
                                    )
                                    requestIDRecognition(
                                        BitmapUtils.save2File(
                                            storagePath,
                                            decode2Bitmap(idBackData)
                                        ), 2, 1
                                    )
                                    stopTask()
                                }
                            }
                        }
                    } else if (result.rect_type == 1 && needIDFront) {
                        //身份证正面
                        idFrontCnt++
                        captureIDFront = idFrontCnt >= STOP_TASK_NUM
                        if (quality > frontQuality) {
                            frontQuality = quality
                            idFrontData = imageData.copyOf()
                        }
                        if (captureIDFront && !hasStop) {
                            if (!needIDBack) {
                                // 只需要正面
                                hasStop = true
                                requestIDRecognition(
                                    BitmapUtils.save2File(storagePath, decode2Bitmap(idFrontData)),
                                    1,
                                    1
                                )
                                stopTask()
                            } else {
                                if (captureIDBack) {
                                    // 即需要正面，又需要反面，且反面已经保存好
                                    hasStop = true
                                    requestIDRecognition(
                                        BitmapUtils.save2File(
                                            storagePath,
                                            decode2Bitmap(idFrontData)
                                        ), 1, 1
                                    )
                                    requestIDRecognition(
                                        BitmapUtils.save2File(
                                            storagePath,
                                            decode2Bitmap(idBackData)
                                        ), 2, 1
                                    )
                                    stopTask()
                                }
                            }
                        }
                    } else if (result.rect_type == 2) {
                        //执业证
                        idWorkCnt++
                        captureIDWork = idWorkCnt >= STOP_TASK_NUM
                        if (quality > workQuality) {
                            workQuality = quality
                            idWorkData = imageData.copyOf()
                        }
                        // Practising-certificate detections are counted whatever the side settings
                        // are. Three of them end the task even if the ID sides were never
                        // captured.
                        if (captureIDWork && !hasStop) {
                            hasStop = true
                            // Uploaded with side 1 and certificate type 909.
                            requestIDRecognition(
                                BitmapUtils.save2File(storagePath, decode2Bitmap(idWorkData)),
                                1, 909
                            )
                            stopTask()
                        }
                    }
                }
                cnt++
                handler.postDelayed(this, 300)
            }
        }
        // The first tick runs 300 ms after start.
        handler.postDelayed(runnable, 300)
    }

    private fun decode2Bitmap(data: ByteArray): Bitmap {
        return BitmapUtils.decode2Bitmap(data, width, height)
    }

    /**
     * Cancels the pending tick. If the service result is not used, it reports a pass at once, then
     * signals success in either case.
     */
    private fun stopTask() {
        handler.removeCallbacks(runnable)
        if (!useRecogRes) {
            result = PreviewResult(
                stepItem.stepID,
                stepItem.stepName,
                timeStamp,
                speechFinishTime,
                true,
                true
            )
            callBack.onRecognitionResult(result)
        }
        callBack.onRecognitionSucc()
    }

    /**
     * Stops polling and picks the failure reason in this order: missing front first, then missing
     * back, then a generic message. For example, with side 3, a captured front and an uncaptured
     * back, the reason is "没展示身份证反面".
     */
    override fun stop() {
        handler.removeCallbacks(runnable)
        val errMsg: String = if (needIDFront && !captureIDFront) {
            "没展示身份证正面"
        } else if (needIDBack && !captureIDBack) {
            "没展示身份证反面"
        } else {
            "没展示身份证或执业证"
        }
        if (!useRecogRes) {
            result = PreviewResult(
                stepItem.stepID,
                stepItem.stepName,
                timeStamp,
                speechFinishTime,
                true,
                false,
                errMsg
            )
            callBack.onRecognitionResult(result)
        }
        // onTaskFinished is sent whether or not a result was reported here.
        callBack.onTaskFinished()
    }

    /**
     * Sends one saved frame to the recognition service as a multipart body. The body carries the
     * person JSON, the focus rect JSON, the side and a new sequence number. The rect, person and
     * side are also passed to getIDRecogResult as separate arguments.
     */
    private fun requestIDRecognition(
        filePath: String,
        side: Int,
        certiType: Int
    ) {
        val idInfo = stepItem.postCheck[0].idR!!
        val rectStr = Gson().toJson(rect)
        // Copies the step's person fields but replaces certiType with the value given by the
        // caller.
        val personStr = Gson().toJson(with(idInfo.person) {
            Person(
                role = role,
                name = name,
                gender = gender,
                birthday = birthday,
                certiType = certiType,
                certiCode = certiCode
            )
        })
        val params = mapOf(
            Pair("person", personStr),
            Pair("focusRect", rectStr),
            Pair("idSideType", side.toString()),
            Pair("sequenceNo", StringUtils.generateSequenceNo())
        )
        val fileParams = mapOf(
            Pair("imageFile", filePath)
        )
        val body = RequestUtils.createMultipartRequest(params, fileParams)
        val recordService = ServiceManager.instance.createService(RecordService::class.java)
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    // blockingFirst waits inside withContextCommonPool for the first emission. An
                    // error from the call is rethrown there and caught below.
                    recordService.getIDRecogResult(rectStr, personStr, side, body)
                        .blockingFirst()
                }
                // A result is reported only for the practising certificate or the identity front.
                // When both sides are uploaded, the front response alone decides pass or fail, and
                // the back response is dropped.
                if (useRecogRes && (certiType == CertiType.AgentQualificationCertificate || (certiType == CertiType.Identity && side == 1))) {
                    // Passing needs a successful response, non-null data and a true success flag
                    // in that data. Anything else is reported as "识别失败".
                    if (response.isSuccess && response.data != null && response.data!!.success) {
                        result = PreviewResult(
                            stepID = stepItem.stepID,
                            stepName = stepItem.stepName,
                            timeStamp,
                            speechFinishTime,
                            showPreviewResult = true,
                            isPass = true
                        )
                        callBack.onRecognitionResult(result)
                    } else {
                        result = PreviewResult(
                            stepID = stepItem.stepID,
                            stepName = stepItem.stepName,
                            timeStamp,
                            speechFinishTime,
                            showPreviewResult = true,
                            isPass = false,
                            failReason = "识别失败"
                        )
                        callBack.onRecognitionResult(result)
                    }
                }
            } catch (e: Exception) {
                // A thrown call is reported as "接口异常", under the same condition as a normal
                // response.
                if (useRecogRes && (certiType == CertiType.AgentQualificationCertificate || (certiType == CertiType.Identity && side == 1))) {
                    result = PreviewResult(
                        stepID = stepItem.stepID,
                        stepName = stepItem.stepName,
                        timeStamp,
                        speechFinishTime,
                        showPreviewResult = true,
                        isPass = false,
                        failReason = "接口异常"
                    )
                    callBack.onRecognitionResult(result)
                }
            }
        }
    }
}
