package com.evletix.life.tpsl_sdk.record

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.extensions.bringToFrontWithVisibility
import com.evletix.life.tpsl_sdk.extensions.normalize2SpecLength
import com.evletix.life.tpsl_sdk.record.camera.RecordManager
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.FaceRecognitionTask
import com.evletix.life.tpsl_sdk.record.task.IDRecognitionTask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.task.SpeechRecognitionTask
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.record.ui.ReverseRelativeLayout
import com.evletix.life.tpsl_sdk.record.ui.ScrollTextureView
import com.evletix.life.tpsl_sdk.record.websocket.SimpleListener
import com.evletix.life.tpsl_sdk.record.websocket.response.ErrorResponse
import com.evletix.life.tpsl_sdk.service.WSManager
import com.evletix.life.tpsl_sdk.service.model.AICheck
import com.evletix.life.tpsl_sdk.service.model.Answerer
import com.evletix.life.tpsl_sdk.service.model.SignedDocs
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogInit
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogInitContent
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogResponse
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.response.Response
import com.evletix.tpaiface_doublerecording.tpdr_ai
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener

class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(), IRecordView, IMediaData, LifecycleOwner,AITask.CallBack, SynthesizerListener,
    ElectronicSignView.OnElectronicSignListener{

    private var recordedTime = 0
    private var stepStartTime: Int = 0
    private var speechFinishTime = 0
    private var currentTask: AITask? = null
    private var recordManager = RecordManager.instance
    private lateinit var storagePath: String
    private lateinit var handler: Handler
    private var currentStep = -1
    private var currentCheckType = -1
    private lateinit var stepItems: ArrayList<StepItem>
    var recordingAI = tpdr_ai.getInstance()
    private var listener: SimpleListener? = null
    private var isSigning: Boolean = false
    private lateinit var faceRecogInfo: AICheck


    /**
     * Fallback result posted by startSpeechRecognition: if no successful recognition cancels it
     * within 5 s, the step is reported with success = true and score = false. It reads
     * stepItems[currentStep] when it runs, not when it was posted, so currentStep must still be a
     * valid index at that moment.
     */
    private val runnable = Runnable {
        onRecognitionResult(
            PreviewResult(
                stepItemID = stepItems[currentStep].stepID,
                stepType = stepItems[currentStep].stepName,
                startTime = stepStartTime,
                endTime = speechFinishTime,
                success = true,
                score = false
            )
        )
    }
    var electronicSignView: ElectronicSignView? = null

    private var speechErrorCode = 0
    private var speechSynthesizer: SpeechSynthesizer? = null
    private var speakArrays = arrayListOf<String>()

    private val electronicNextStepRunnable = Runnable { startAutoJumpTask() }

    override fun onCompleted(error: SpeechError?) {
        if (error == null) {
            speechErrorCode = -1
            // The finished sentence is always at the head of the queue; it is dropped only on
            // success, so after an error the same sentence remains at index 0.
            speakArrays.removeAt(0)
            if (speakArrays.isNotEmpty()) {
                setParam()
                //开始播放
                speechSynthesizer?.startSpeaking(speakArrays[0], this)
            } else {
                //end speech
                speechFinishTime = recordedTime
                recordManager.setAudioAmplify(true)
                startTask()
                if (currentCheckType != 0) {
                    findViewById<ScrollTextureView>(R.id.sv_tpsl).setAllowScroll(false)
                    autoScroll(true)
                    findViewById<ImageView>(R.id.iv_arrow_speech_tpsl).isClickable = false
                }
            }
        } else {
            // The queue is not advanced on error, and no task is started.
            speechErrorCode = error.errorCode
            showSpeechExceptionDialog()
        }
    }

    override fun onClose() {
        showWarningDialog()
    }

    override fun onQRCodeScanned(bitmap: Bitmap, showNextStep: Boolean){
        showTextureViewAnim(false)
        bringTop2Front()
        if (showNextStep){
            // If the user does not sign within 30 s, the step is passed automatically. onSigned
            // and onNext cancel this.
            handler.postDelayed(electronicNextStepRunnable, 30 * 1000L)
        }
        findViewById<ScrollTextureView>(R.id.sv_tpsl).setAllowScroll(false)
        findViewById<ImageView>(R.id.iv_qrcode_tpsl).setImageBitmap(bitmap)
        val rescanView = findViewById<TextView>(R.id.tv_qrcode_rescan_tpsl)
        rescanView.bringToFrontWithVisibility()
        rescanView.setOnClickListener {
            val qrCodeLayout = findViewById<LinearLayout>(R.id.ll_qr_code_tpsl)
            // The flag is true only while the layout is GONE, so each tap toggles it.
            qrCodeLayout.bringToFrontWithVisibility(qrCodeLayout.visibility == View.GONE)
        }
    }
    override fun onSigned() {
        showElectronicNextStep(false)
        handler.removeCallbacks(electronicNextStepRunnable)
        findViewById<TextView>(R.id.tv_qrcode_rescan_tpsl).bringToFrontWithVisibility(false)
        findViewById<LinearLayout>(R.id.ll_qr_code_tpsl).bringToFrontWithVisibility(false)

        electronicSignView?.bringToFront()
        findViewById<RelativeLayout>(R.id.rl_textureview_root_tpsl).bringToFront()
        showTextureViewAnim()
    }

    override fun onNext(
        success: Boolean,
        needDocSign: Boolean,
        failReason: String?,
        signedDocs: ArrayList<SignedDocs>?,
        isSigning: Boolean
    ) {
        this.isSigning = isSigning
        findViewById<TextView>(R.id.tv_qrcode_rescan_tpsl).bringToFrontWithVisibility(false)
        findViewById<LinearLayout>(R.id.ll_qr_code_tpsl).bringToFrontWithVisibility(false)
        showElectronicNextStep(false)
        // The sign view is removed and its reference cleared so later calls such as onSigned's
        // bringToFront do nothing.
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(electronicSignView)
        electronicSignView = null
        handler.removeCallbacks(electronicNextStepRunnable)
        // The size check comes first so stepItems[currentStep + 1] is never read past the end.
        // When the next step shows a document to sign, the camera view is left as it is.
        val isTopicSignDoc = currentStep+1<stepItems.size && isSelfRead() && isElectronicSignAvailable() && stepItems[currentStep + 1].docShow != null
        if (!isTopicSignDoc){
            if (isFrontCamera()){
                findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).setReverse(false)
            }
            showTextureViewAnim(false)
            findViewById<RelativeLayout>(R.id.rl_speech_tpsl).bringToFront()
            bringTop2Front()
        }
        onRecognitionResult(
            PreviewResult(
                stepItemID = stepItems[currentStep].stepID,
                stepType = stepItems[currentStep].stepName,
                startTime = stepStartTime,
                endTime = speechFinishTime,
                success = true,
                score = success,
                isPass = success,
                needDocSign = needDocSign,
                signError = failReason,
                docList = signedDocs
            )
        )

        endSteps()
    }

    private fun startAutoJumpTask(){
        onRecognitionResult(
            PreviewResult(
                stepItemID = stepItems[currentStep].stepID,
                stepType = stepItems[currentStep].stepName,
                startTime = stepStartTime,
                endTime = speechFinishTime,
                success = true,
                score = true,
            )
        )
        // endSteps runs 1 s after the result is reported.
        handler.postDelayed(object : Runnable {
            override fun run() {
                endSteps()
            }
        }, 1000L)
    }

    private fun startSpeechRecognition() {
        findViewById<TextView>(R.id.tv_speech_recog_result_tpsl).text = ""
        val currentItem = stepItems[currentStep]
        val task = SpeechRecognitionTask(this, currentItem, stepStartTime, speechFinishTime)
        currentTask = task
        // Cancelled only when a type-2 message reports success.
        handler.postDelayed(runnable, 5 * 1000L)
        // One listener is created and registered once, then reused for every step. Only its param
        // changes per step.
        if (listener == null){
            Log.d("websocket", "add listener")
            listener = object : SimpleListener(){
                override fun <T : Any?> onMessage(message: String?, data: T) {
                    Log.d("websocket", "recognition message = $message")
                    message?:return
                    // Messages are handled only while the listener's param is the current step
                    // item, so late replies for an earlier step are ignored.
                    if (param is StepItem && param == stepItems[currentStep]){
                        try {
                            val response = Gson().fromJson<Response<SpeechRecogResponse>>(message, object : TypeToken<Response<SpeechRecogResponse>>() {}.type)
                            if (response?.isSuccess == true && response.data != null){
                                // Type 1 starts recognition. Type 2 carries a recognition result.
                                if (response.data?.type == 1){
                                    recordManager.startSpeechRecognition(false)
                                }else if (response.data?.type == 2){
                                    // Once the task has succeeded, later results neither overwrite
                                    // the text nor repeat recognizeSucc.
                                    if (currentTask is SpeechRecognitionTask && (currentTask as SpeechRecognitionTask).recognitionSucc()){
                                        return
                                    }
                                    val voiceText = response.data?.result?.voiceText?:""
                                    val recognitionResult = normalize2SpecLength(voiceText, 32)
                                    findViewById<TextView>(R.id.tv_speech_recog_result_tpsl).text = recognitionResult
                                    if (response.data?.success == true){
                                        handler.removeCallbacks(runnable)
                                        if (currentTask is SpeechRecognitionTask){
                                            (currentTask as SpeechRecognitionTask).recognizeSucc()
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Malformed messages are only logged; the 5 s fallback still ends the
                            // step.
                            Log.d("websocket", "websocket exception")
                        }
                    }
                }

                override fun onConnected() {
                    if (param is StepItem && param == stepItems[currentStep]){
                        val stepItem = stepItems[currentStep]
                        // A step without postCheck sends no init message.
                        if (stepItem.postCheck.isEmpty()){
                            return
                        }
                        // Only the first postCheck entry is used. The call throws if that entry
                        // has no vaR.
                        val speechRecog = stepItem.postCheck[0].vaR!!
                        val answer = speechRecog.answerer
                        val answerer = Answerer(answer.role, answer.name, answer.gender, answer.birthday, answer.certiType, answer.certiCode)
                        // Audio is described to the server as PCM at 16000.
                        val content = SpeechRecogInitContent(answerer, speechRecog.expectedAnswer, "pcm", 16000)
                        val init = SpeechRecogInit(1, content)
                        WSManager.instance.send(Gson().toJson(init))
                    }
                }

                override fun onSendDataError(errorResponse: ErrorResponse?) {
                }

            }
            WSManager.instance.setListener(listener!!)
        }
        // Set before task.start so incoming messages match this step.
        listener!!.setParam(currentItem)

        task.callBack(this)
        task.start()
    }

    private fun startFaceRecognition() {
        val task = FaceRecognitionTask(this, this, recordingAI, faceRecogInfo, storagePath, isFrontCamera())
        currentTask = task
        task.callBack(this)
        task.start()
    }

    private fun startIDRecognition() {
        val width = recordManager.imageWidth
        val height = recordManager.imageHeight
        // The ID frame is half the image height and 1.6 times as wide. It is centred horizontally,
        // with its top at a quarter of the height. For example, a 1280x720 image gives h = 360, w
        // = 576, and Rect(352, 180, 928, 540).
        val h = height / 2
        val w = (h * 1.6).toInt()
        val lp = (width - w) / 2
        val tp = height / 4
        val rp = w + lp
        val bp = h + tp

        val idRect = Rect(lp, tp, rp, bp)

        val task = IDRecognitionTask(
            this,
            this,
            recordingAI,
            stepItems[currentStep],
            idRect,
            stepStartTime,
            speechFinishTime,
            storagePath,
            isFrontCamera(),
        )
        currentTask = task
        task.callBack(this)
        task.start()
    }
}
