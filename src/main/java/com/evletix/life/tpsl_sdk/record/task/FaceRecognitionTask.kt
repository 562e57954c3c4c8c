/*
 * Samples camera frames on a main-looper timer, runs face quality detection on each one in the
 * background, and after sixteen samples saves the best face image and sends it, with its face
 * boxes and the on-screen persons, to a recognition service. Callbacks report start, finish and
 * the recognition verdict. A generation counter, bumped by start and stop, keeps stale detections
 * from rescheduling the timer.
 */
package com.evletix.life.tpsl_sdk.record.task

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LifecycleOwner

import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.AICheck
import com.evletix.life.tpsl_sdk.service.model.FaceRect
import com.evletix.life.tpsl_sdk.service.model.Person
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import com.evletix.tpaiface_doublerecording.TPDoubleRecordingResult
import com.evletix.tpaiface_doublerecording.tpdr_ai
import com.google.gson.Gson

import okhttp3.RequestBody

class FaceRecognitionTask(
        private val owner: LifecycleOwner,
        private val mediaData: IMediaData,
        private val recordingAI: tpdr_ai,
        private val faceRecogInfo: AICheck,
        private val storagePath: String,
        private val isFrontCamera: Boolean = true
) : AITask(owner) {
    private var cnt = 0
    /**
     * Run token: each detection remembers the value it started under and reschedules the next tick
     * only if the value still matches.
     */
    private var generation = 0

    private lateinit var runnable: Runnable
    private val handler = Handler(Looper.getMainLooper())
    override fun start() {
        callBack.onTaskStart()
        recordingAI.clear()
        // Bumping here means a detection left over from an earlier run does not re-arm the timer
        // for this one.
        generation++
        runnable = object : Runnable {
            override fun run() {
                // Sixteen frames are sampled, each 300 ms after the previous detection completes.
                // The seventeenth tick ends capture instead of sampling.
                if (cnt == 16) {
                    captureFinished()
                    return
                } else {
                    // The frame is grabbed here, decoding and face detection run off the main thread
                    val imageData = mediaData.getImageData()
                    val runGeneration = generation
                    launchCommonPool {
                        try {
                            val bitmap = BitmapUtils.decode2Bitmap(imageData, mediaData.getImageWidth(), mediaData.getImageHeight())
                            recordingAI.detectFaceWithQuality(bitmap)
                        } finally {
                            // Runs even when decoding or detection throws, so one bad frame does
                            // not stop sampling; the next tick comes 300 ms after detection ends,
                            // not at a fixed rate.
                            handler.post {
                                if (runGeneration == generation) handler.postDelayed(runnable, 300)
                            }
                        }
                    }
                    // Counted when the detection is dispatched, not when it completes; because the
                    // chain waits for each detection, the tick that sees 16 comes only after the
                    // sixteenth detection has finished.
                    cnt++
                }
            }
        }
        handler.postDelayed(runnable, 300)
    }

    override fun stop() {
        // Invalidates any in-flight detection so its finally block does not re-arm the timer after
        // stop.
        generation++
        handler.removeCallbacks(runnable)
    }

    /**
     * 获取到最高质量图片
     */
    private fun captureFinished() {
        handler.removeCallbacks(runnable)
        val highestQualityImage = recordingAI.highestQualityImage
        // When no frame yielded an image, no request is sent, but the task still reports finished.
        if (highestQualityImage.originImage != null) {
            Log.d("faceRecognitionTask", recordingAI.highestQualityImage.result.`object`.size.toString())

            val image = recordingAI.highestQualityImage.originImage
            val filePath = BitmapUtils.save2File(storagePath, image)
            requestFaceRecognition(filePath, recordingAI.highestQualityImage.result)
        }
        // Fires at once; the recognition verdict arrives later through onFaceRecognitionResult.
        callBack.onTaskFinished()
    }
    /**
     * 人脸识别验证
     * @param filePath  图片地址
     */
    private fun requestFaceRecognition(filePath: String, faceResult: TPDoubleRecordingResult) {
        val faceRects = arrayListOf<FaceRect>()
        faceResult.`object`.forEach {
            faceRects.add(FaceRect(it.left, it.top, it.right, it.bottom))
        }
        val faceRectsJson = Gson().toJson(faceRects)

        val persons = arrayListOf<Person>()
        for (participants in faceRecogInfo.personsOnScreen) {
            persons.add(Person(participants.role, participants.name, participants.gender, participants.birthday, participants.certiType, participants.certiCode,))
        }
        val personsJson = Gson().toJson(persons)
        val params: Map<String, String> = mapOf(
                Pair("faceRects", faceRectsJson),
                Pair("persons", personsJson),
                Pair("sequenceNo", StringUtils.generateSequenceNo()),
        )

        val files: Map<String, String> = mapOf(
                Pair("imageFile", filePath),
        )
        val requestBody: RequestBody = RequestUtils.createMultipartRequest(params, files)
        val mService = ServiceManager.instance.createService(RecordService::class.java)

        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    // blockingFirst waits on the background pool for the first emitted response,
                    // then the result is handled back in the UI coroutine.
                    mService.getFaceRecogResult(requestBody).blockingFirst()
                }
                // A true verdict needs a successful response with non-null data whose success flag
                // is set; the service's desc is passed through either way.
                if (response.isSuccess && response.data != null) {
                    if (response.data!!.success) {
                        callBack.onFaceRecognitionResult(true, response.data!!.desc)
                    } else {
                        callBack.onFaceRecognitionResult(false, response.data!!.desc)
                    }
                } else {
                    callBack.onFaceRecognitionResult(false, "服务器异常")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any thrown exception, including a network failure, is reported as a failed
                // match.
                callBack.onFaceRecognitionResult(false, "人脸比对异常")
            }
        }
    }
}
