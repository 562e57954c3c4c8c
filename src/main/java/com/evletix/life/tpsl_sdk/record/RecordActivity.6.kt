package com.evletix.life.tpsl_sdk.record

import android.annotation.SuppressLint
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.extensions.setScaleAnim
import com.evletix.life.tpsl_sdk.extensions.splitWithLength
import com.evletix.life.tpsl_sdk.record.camera.RecordManager
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.record.ui.ReverseRelativeLayout
import com.evletix.life.tpsl_sdk.record.ui.ScrollTextureView
import com.evletix.life.tpsl_sdk.service.model.DocShowConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignInfo
import com.evletix.life.tpsl_sdk.service.model.ForceReadConfig
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener

class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(), IRecordView, IMediaData,
    LifecycleOwner, AITask.CallBack, ElectronicSignView.OnElectronicSignListener, SynthesizerListener {

    private var recordManager = RecordManager.instance

    private lateinit var recordingNo:String

    private var finished = false

    private lateinit var recordType:String
    private var showTime:Boolean = false
    private var showLocation:Boolean = false

    /**
     * The value -1 means no step has started. Callers must set it to 0 or more before startSteps
     * indexes stepItems.
     */
    private var currentStep = -1
    private var currentCheckType = -1

    private var userOpen = false
    private var isHide = true

    private var recordedTime = 0
    private var speechFinishTime = 0
    private var stepStartTime = 0

    private lateinit var stepItems:ArrayList<StepItem>
    private lateinit var policyNumList:ArrayList<String>
    private lateinit var appntName:String
    private var appntGender:Int = 0

    // check config
    private var speechRecogOn = true
    private var faceRecogOn = true
    private var idRecogOn = true
    private var titleRecogOn = true
    private var forceReadConfig:ForceReadConfig? = null
    private var docShowConfig:DocShowConfig? = null

    // ai task
    private var currentTask:AITask? = null

    //讯飞语音
    private var speechSynthesizer: SpeechSynthesizer? = null
    private var speakArrays = ArrayList<String>()

    // electronic signature
    private var textureViewMargin = 0
    private lateinit var electronicSignView:ElectronicSignView
    private var isSigning = false

    @SuppressLint("SetTextI18n")
    private fun startSteps() {
        if (finished) {
            return
        }

        // The speech layout is shown only on the first step.
        if (currentStep == 0) {
            showSpeechLayout()
        }

        Log.d("record_activity", "currentStep = $currentStep")

        // 自动收起
        if (userOpen) {
            autoScroll()
            userOpen = false
        }

        // Past the last step, the result preview is shown and currentStep is clamped back to the
        // last index, so later stepItems[currentStep] lookups stay in range.
        if (currentStep >= stepItems.size) {
            showPreviewResult()
            currentStep = stepItems.size-1
            return
        }

        val stepItem = stepItems[currentStep]
        findViewById<TextView>(R.id.tv_step_num_tpsl).text = "${currentStep+1}/${stepItems.size}"
        findViewById<TextView>(R.id.tv_speech_title_tpsl).text = "${stepItem.stepName} (${currentStep+1}/${stepItems.size})"
        findViewById<TextView>(R.id.tv_speech_content_tpsl).text = "${stepItem.talkContent}${stepItem.question}\n\n\n\n"

        // Scrolling and the arrow only work on forced-read steps that are not self-read.
        findViewById<ScrollTextureView>(R.id.sv_tpsl).setAllowScroll(if (isSelfRead()) false else stepItems[currentStep].isRead_2)
        findViewById<ImageView>(R.id.iv_arrow_speech_tpsl).isClickable = if (isSelfRead()) false else stepItems[currentStep].isRead_2
        // The panel is expanded only once while it is hidden. Clearing isHide stops later steps
        // from scrolling it again.
        if (!isSelfRead() && stepItem.isRead_2 && stepItem.docShow == null && isHide) {
            smoothScroll(true)
            isHide = false
        }

        // The step's start is taken from the recording clock, not wall time.
        stepStartTime = recordedTime

        // a check type whose recognition is switched off falls back to 0
        currentCheckType = if(isSelfRead()){
            0
        }else{
            when (stepItem.postCheck.size > 0) {
                true -> when (stepItem.postCheck[0].checkType) {
                    1 -> if (faceRecogOn) 1 else 0
                    2 -> if (speechRecogOn) 2 else 0
                    3 -> if (titleRecogOn) 3 else 0
                    4 -> if (idRecogOn) 4 else 0
                    5 -> 5
                    else ->0
                }
                else -> 0
            }
        }

        Log.d("record_activity", "currentCheckType = $currentCheckType")

        if (!isSelfRead() && stepItem.isRead_2) {
            //强制朗读
            recordManager.setAudioAmplify(false)
            // The spoken text prefers talkTTS over talkContent, so the synthesizer may read
            // different wording from what is displayed; the question is appended either way.
            val talkContent = if (stepItem.talkTTS == null) {
                stepItem.talkContent + stepItem.question
            } else {
                stepItem.talkTTS!! + stepItem.question
            }
            speakArrays.clear()
            // Text over 1000 characters is split and empty pieces are dropped. Only the first
            // piece starts here. If every piece is empty, nothing is spoken and this step does not
            // move on from here.
            if (talkContent.length > 1000) {
                //如果朗读文本超过1000字，进行断句处理
                val arrays = talkContent.splitWithLength()
                speakArrays = ArrayList(arrays.filter {
                    it.isNotEmpty()
                })
                if (speakArrays.isNotEmpty()) {
                    setParam()
                    speechSynthesizer?.startSpeaking(speakArrays[0], this)
                }
            } else {
                speakArrays.add(talkContent)
                setParam()
                speechSynthesizer?.startSpeaking(talkContent, this)
            }
        } else {
            startTask()
        }

    }

    private fun endSteps() {
        if (finished) {
            return
        }

        // The finished task is dropped without stop(), because it has already ended. stopTask is
        // the path that cancels a running one.
        currentTask = null

        // The end time is recorded before the increment, so it belongs to the step that just
        // finished.
        updateStepEndTime()
        currentStep++
        speechFinishTime = 0
        startSteps()
    }

    private fun startTask() {
        // A step with a document to show, when electronic signing is available, goes to signing
        // instead of its check type.
        if (isElectronicSignAvailable() && stepItems[currentStep].docShow != null) {
            startElectronicSign()
        } else {
            when (currentCheckType) {
                0 -> showNextStep(true)
                1 -> startFaceRecognition()
                2 -> startSpeechRecognition()
                3 -> startTitleRecognition()
                4 -> startIDRecognition()
                5 -> startAutoJumpTask()
            }
        }
    }

    private fun stopTask() {
        currentTask?.stop()
        currentTask = null
    }

    private fun startElectronicSign() {
        val staffNum = "${currentStep + 1}/${stepItems.size}"
        val policyNum = StringUtils.policyNum2Str(policyNumList, ",")
        val staffName = recordType
        val info = ElectronicSignInfo(staffNum, policyNum, staffName, appntName, appntGender)

        val config = ElectronicSignConfig(
            docShowConfig?.signOnShow?.local,
            forceReadConfig,
            docShowConfig?.signOnReplay?.local
        )

        electronicSignView = ElectronicSignView(this, recordingNo, stepItems[currentStep], info, config)
        electronicSignView.setOnElectronicSignListener(this)
        // The sign view is added at full size (-1 is MATCH_PARENT). The camera preview is then
        // brought to the front so it stays visible above it.
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(electronicSignView, RelativeLayout.LayoutParams(-1, -1))

        findViewById<RelativeLayout>(R.id.rl_textureview_root_tpsl).bringToFront()

        // the preview is not shrunk again when the previous step already showed a document, unless signing
        val needShowOnTop = currentStep - 1 >= 0 && isSelfRead() && isElectronicSignAvailable() && stepItems[currentStep-1].docShow != null
        if (!needShowOnTop || isSigning) {
            if (isFrontCamera()) {
                findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).setReverse(true)
            }
            showTextureViewAnim()
        }
    }

    private fun showTextureViewAnim(isCaptureAnim: Boolean = true) {
        val rootLayout = findViewById<RelativeLayout>(R.id.rl_root_tpsl)
        val textureViewRoot = findViewById<RelativeLayout>(R.id.rl_textureview_root_tpsl)
        if (isCaptureAnim) {
            findViewById<LinearLayout>(R.id.ll_record_info_tpsl).visibility = View.VISIBLE
            shrinkIndicator()
            // The preview scales from the full root size down to 213x123 dp. At density 2 that is
            // about 426x246 px. The else branch plays the same animation in reverse.
            setScaleAnim(textureViewRoot, rootLayout.width, DisplayUtils.dip2px(this, 213f), rootLayout.height, DisplayUtils.dip2px(this, 123f))
        } else {
            findViewById<LinearLayout>(R.id.ll_record_info_tpsl).visibility = View.GONE
            shrinkIndicator(false)
            setScaleAnim(textureViewRoot, DisplayUtils.dip2px(this, 213f), rootLayout.width, DisplayUtils.dip2px(this, 123f), rootLayout.height)
        }

    }

    private fun shrinkIndicator(shrink:Boolean = true) {

        // time indicator
        if (showTime) {
            // Shrunk sizes are half the full ones: 12 to 6, 16 to 8, 4 to 2.
            val screen = if (shrink) 6 else 12
            val top = if (shrink) 10 else 58
            // At full size, the margin also adds textureViewMargin so the indicator lines up
            // inside the full-screen preview.
            val leftMargin = if (shrink) DisplayUtils.dip2px(this, 8f) else textureViewMargin + DisplayUtils.dip2px(this, 16f)
            val tvLocalTime = findViewById<TextView>(R.id.tv_local_time_tpsl)
            // dip2px already returns pixels, so the size is set in PX units to avoid scaling by
            // density twice.
            tvLocalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dip2px(this, screen.toFloat()).toFloat())
            tvLocalTime.layoutParams = (tvLocalTime.layoutParams as RelativeLayout.LayoutParams).apply {
                this.leftMargin = leftMargin
                this.topMargin = DisplayUtils.dip2px(this@RecordActivity, top.toFloat())
            }
        }

        // location indicator
        if (showLocation) {
            val rawSize = if (shrink) 8 else 16
            val size = if (shrink) 6 else 12
            val leftMargin = if (shrink) DisplayUtils.dip2px(this, 8f) else textureViewMargin + DisplayUtils.dip2px(this, 16f)
            val bottomMargin = if (shrink) 2 else 4
            val ivLocation = findViewById<ImageView>(R.id.iv_location_tpsl)
            ivLocation.layoutParams = ivLocation.layoutParams.apply {
                width = DisplayUtils.dip2px(this@RecordActivity, rawSize.toFloat())
                height = width
            }

            findViewById<TextView>(R.id.tv_location_tpsl).setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dip2px(this, size.toFloat()).toFloat())
            val llLocation = findViewById<LinearLayout>(R.id.ll_location_tpsl)
            llLocation.layoutParams = (llLocation.layoutParams as RelativeLayout.LayoutParams).apply {
                this.leftMargin = leftMargin
                this.bottomMargin = DisplayUtils.dip2px(this@RecordActivity, bottomMargin.toFloat())
            }
        }
    }

}
