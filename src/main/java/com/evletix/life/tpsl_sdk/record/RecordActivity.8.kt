package com.evletix.life.tpsl_sdk.record

import android.annotation.SuppressLint
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.record.camera.RecordManager
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.task.TitleRecognitionTask
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.record.ui.FaceRecognitionView
import com.evletix.life.tpsl_sdk.record.ui.IDMaskView
import com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView
import com.evletix.life.tpsl_sdk.record.ui.SpeechRecognitionSuccView
import com.evletix.life.tpsl_sdk.record.ui.TitleMaskView
import com.evletix.life.tpsl_sdk.service.model.AICheck
import com.evletix.life.tpsl_sdk.service.model.DocShowConfig
import com.evletix.life.tpsl_sdk.service.model.GeoInfoResponse
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.SpeechShowConfig
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.tpaiface_doublerecording.tpdr_ai
import com.iflytek.cloud.SynthesizerListener

class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(),
    IRecordView, IMediaData, LifecycleOwner, AITask.CallBack, ElectronicSignView.OnElectronicSignListener, SynthesizerListener {

    private fun startTitleRecognition() {
        //取图像垂直居中、高度为四分之一的区域
        val imageWidth = recordManager.imageWidth
        val imageHeight = recordManager.imageHeight
        // A quarter-height band centred vertically. For a 1920-pixel-high image: rectHeight = 480,
        // top = (1920 - 480) / 2 = 720, so the band spans rows 720 to 1200 across the full width.
        val rectHeight = imageHeight / 4
        val top = (imageHeight - rectHeight) / 2
        val rect = Rect(0, top, 0 + imageWidth, rectHeight + top)
        val task = TitleRecognitionTask(this, this, recordingAI, stepItems[currentStep], rect, stepStartTime,
            speechFinishTime, storagePath, isFrontCamera())
        currentTask = task
        task.callBack(this)
        task.start()
    }

    override fun onTaskFinished() {
        // Once the recording has finished, a late task callback must not touch views or advance
        // the steps again.
        if (finished) {
            return
        }
        when (currentCheckType) {
            1 -> {
                (faceRecognitionView.parent as ViewGroup).removeView(faceRecognitionView)
                endSteps()
            }
            2 -> {
                showNextStep(false)
                recordManager.stopSpeechRecognition()
                findViewById<RelativeLayout>(R.id.rl_speech_recognition_tpsl).visibility = View.GONE
                endSteps()
            }
            3 -> {
                showNextStep(false)
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(titleRecognitionView)
                endSteps()
            }
            4 -> {
                showNextStep(false)
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(idRecognitionView)
                endSteps()
            }
        }
    }

    override fun onRecognitionSucc() {
        //识别成功，结束当前步骤
        showNextStep(false)
        when (currentCheckType) {
            2 -> {
                recordManager.stopSpeechRecognition()
                findViewById<RelativeLayout>(R.id.rl_speech_recognition_tpsl).visibility = View.GONE
            }
            4 -> {
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(idRecognitionView)
            }
        }
        // The success overlay stays up for 2 seconds (2 * 1000 ms) before it is removed and the
        // step ends. endSteps therefore runs only after that delay, not immediately.
        val successView = SpeechRecognitionSuccView(this)
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(successView, MATCH_PARENT)
        handler.postDelayed(object : Runnable {
            override fun run() {
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(successView)
                endSteps()
            }
        }, 2 * 1000)
    }

    override fun onCountDown() {
        // For ID recognition the next-step control is enabled only when the countdown fires, not
        // when the task starts.
        if (currentCheckType == 4) {
            showNextStep(true)
        }
    }

    override fun onRecognitionResult(result: PreviewResult) {
        //更新结果
        for (index in results) {
            if (index.stepID == result.stepID) {
                // The newest result goes to the head of the list, because updateStepEndTime only
                // stamps stepList[0]. Only the first StepIndex with a matching stepID is updated.
                // A result whose stepID matches none is dropped.
                index.stepList.add(0, result)
                break
            }
        }
    }

    override fun onFaceRecognitionResult(success: Boolean, desc: String) {
        // Success is recorded as "S" and failure as "L", together with the description text.
        faceRecognitionSucc = if (success) "S" else "L"
        faceRecognitionDesc = desc
    }

    private fun updateStepEndTime() {
        // currentStep is -1 until a step begins, so this guard also covers calls made before any
        // step has started.
        if (currentStep < 0 || currentStep >= stepItems.size || results.isEmpty()) {
            return
        }
        val stepID = stepItems[currentStep].stepID
        for (index in results) {
            // Only the head entry, the latest result for this step, gets the end time. Earlier
            // results for the same step keep theirs.
            if (index.stepList.size > 0 && stepID == index.stepList[0].stepID) {
                index.stepList[0].stepEndTime = recordedTime
                break
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onTaskStart() {
        when (currentCheckType) {
            1 -> {
                faceRecognitionView = FaceRecognitionView(this).apply {
                    setHintText(StringUtils.generateInCameraHintTextWithEnter(faceRecogInfo.personsOnScreen))
                }
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(faceRecognitionView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // This runs after the full-screen overlay is added, so the reordering takes the
                // new view into account.
                bringTop2Front()
            }
            2 -> {
                findViewById<RelativeLayout>(R.id.rl_speech_recognition_tpsl).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_speech_recognition_tpsl).bringToFront()
                val animationDrawable = findViewById<ImageView>(R.id.iv_recog_anim_tpsl).background as AnimationDrawable
                animationDrawable.start()

                // This assumes the step has at least one postCheck entry. An empty list throws
                // here, and the same holds for check types 3 and 4.
                findViewById<TextView>(R.id.tv_speech_text_tpsl).text = stepItems[currentStep].postCheck[0].screenTips
                bringTop2Front()
            }
            3 -> {
                val screenTips = stepItems[currentStep].postCheck[0].screenTips
                titleRecognitionView = TitleMaskView(this, screenTips)
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(titleRecognitionView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

                // Title recognition enables the next-step control as soon as its mask is shown. ID
                // recognition (type 4) waits for onCountDown instead.
                showNextStep(true)
                bringTop2Front()
            }
            4 -> {
                val screenTips = stepItems[currentStep].postCheck[0].screenTips
                idRecognitionView = IDMaskView(this, screenTips)

                findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(idRecognitionView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

                bringTop2Front()
            }
        }
    }

    /***1 人脸识别，2 语音识别 3 不动产识别, 4 证件识别*/
    private var currentCheckType = -1
    /**
     * The check type being run. See the list above: 1 to 4, with -1 meaning none yet.
     */
    private var stepStartTime = 0
    private var speechFinishTime = 0
    private var recordManager = RecordManager.instance
    private var currentStep = -1
    private var recordStartTime: String? = null
    private var geoLocations: ArrayList<GeoLocation>? = null
    private val results = ArrayList<StepIndex>()
    private var recordedTime = 0

    private var isBroadcast = true
    private var speechShowConfig: SpeechShowConfig? = null
    private var electronicSignOn = false
    private var docShowConfig: DocShowConfig? = null

    private lateinit var faceRecogInfo: AICheck
    private var faceRecognitionSucc: String? = null
    private var faceRecognitionDesc: String? = null
    private lateinit var faceRecognitionView: FaceRecognitionView
    private var finished = false
    private var preRecordHintView: PreRecordHintView? = null
    private lateinit var storagePath: String

    private lateinit var handler: Handler

    private lateinit var stepItems: ArrayList<StepItem>
    private var currentTask: AITask? = null
    private lateinit var idRecognitionView: IDMaskView
    private lateinit var titleRecognitionView: TitleMaskView
    private var recordingAI: tpdr_ai = tpdr_ai.getInstance()
    private var speechRecogOn = true
    private var faceRecogOn = true
    private var idRecogOn = true
    private var titleRecogOn = true

    private fun isFrontCamera(): Boolean {
        // Camera ID 1 is treated as the front camera.
        return recordManager.cameraID == 1
    }

    private fun setRecordParams() {
        // Configs.aiParams must already be set when this runs. If it is null, the !! throws.
        speechRecogOn = Configs.aiParams!!.vaR.on
        faceRecogOn = Configs.aiParams!!.faceV.on
        idRecogOn = Configs.aiParams!!.idR.on
        titleRecogOn = Configs.aiParams!!.ptR.on
        // A missing show config turns the feature off, which overrides the field's default of true
        // for isBroadcast.
        electronicSignOn = docShowConfig?.on ?: false
        isBroadcast = speechShowConfig?.on ?: false
    }

    override fun initSucc(serverTime: String) {
        hideLoading()
        recordStartTime = serverTime
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(preRecordHintView)
        setRecordParams()

        initAI()
    }

    override fun initSucc(serverTime: String, geoInfoResponse: GeoInfoResponse) {
        findViewById<TextView>(R.id.tv_location_tpsl).text = geoInfoResponse.cityName
        geoLocations = ArrayList()
        // The list always holds exactly one entry. Longitude and latitude are null when the
        // response has no location.
        geoLocations?.add(GeoLocation(null, geoInfoResponse.cityName, geoInfoResponse.location?.longitude, geoInfoResponse.location?.latitude))
        initSucc(serverTime)
    }

    override fun initFail(message: String) {
        hideLoading()
        showMessage(message)
        // Even on failure the next-step control is enabled, so the user is not left stuck.
        showNextStep(true)
    }

}
