package com.evletix.life.tpsl_sdk.record

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.record.camera.RecordManager
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.record.ui.ReverseRelativeLayout
import com.evletix.life.tpsl_sdk.record.ui.TrialHintView
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.RecordStartVerificationRequest
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DateUtils
import com.evletix.life.tpsl_sdk.utils.LocationUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.iflytek.cloud.SynthesizerListener

class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(),
    ElectronicSignView.OnElectronicSignListener,
    IMediaData, LifecycleOwner, AITask.CallBack, IRecordView, SynthesizerListener {

    private var geoLocations: ArrayList<GeoLocation>? = null
    private lateinit var handler: Handler
    private lateinit var policyNumList: ArrayList<String>
    private lateinit var recordMode: String
    private var recordedTime = 0
    private var showLocation = false
    private var speechFinishTime = 0
    private var stepStartTime = 0

    private lateinit var trialHintView: TrialHintView

    private var recordManager = RecordManager.instance
    private var currentStep = -1
    private var currentCheckType = -1

    private var from = "default"
    private var trialGide = true

    private var recordFinishNotifySucc = false

    @SuppressLint("SetTextI18n")
    private fun initWidget() {

        findViewById<ImageView>(R.id.iv_close_tpsl).setOnClickListener {
            onBackPressed()

        }

        initCamera()
        initLocation()
        findViewById<TextView>(R.id.tv_start_record_tpsl).isSelected = true
        findViewById<TextView>(R.id.tv_next_step_tpsl).isSelected = true
        findViewById<ImageView>(R.id.iv_reverse_camera_tpsl).setOnClickListener {
            recordManager.switchCamera()
            // The preview is flipped again after each switch to match the camera that is now
            // active.
            findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).setAllReverse(isFrontCamera(), true)
        }
        findViewById<TextView>(R.id.tv_start_record_tpsl).setOnClickListener {
            // The button is disabled before verification starts so repeated taps cannot send a
            // second start request.
            setClickState(it, false)
            verifyRecordStart()
        }

        findViewById<TextView>(R.id.tv_next_step_tpsl).setOnClickListener {
            onNextStep()
        }

        findViewById<Chronometer>(R.id.tv_record_time_tpsl).text = "00:00:00"
        findViewById<Chronometer>(R.id.tv_record_time_tpsl).setOnChronometerTickListener {
            // Elapsed milliseconds are truncated to whole seconds. For example, 65,400 ms gives
            // 65, which is stored in recordedTime and shown as the countdown text.
            val time = SystemClock.elapsedRealtime() - it.base
            time.apply {
                this.div(1000).apply {
                    recordedTime = this.toInt()
                    findViewById<Chronometer>(R.id.tv_record_time_tpsl).text = DateUtils.time2CountDown(this)
                    if (showTime) {
                        // The wall-clock label adds the full millisecond elapsed value to the
                        // start timestamp, not the truncated seconds.
                        findViewById<TextView>(R.id.tv_local_time_tpsl).text =
                            "北京时间 ${DateUtils.timestamp2Date(DateUtils.date2Timestamp(recordStartTime) + time)}"
                    }
                }
            }
        }

        findViewById<Chronometer>(R.id.tv_record_time_below_tpsl).text = "00:00:00"
        findViewById<Chronometer>(R.id.tv_record_time_below_tpsl).setOnChronometerTickListener {
            val time = SystemClock.elapsedRealtime() - it.base
            time.apply {
                this.div(1000).apply {
                    findViewById<Chronometer>(R.id.tv_record_time_below_tpsl).text = DateUtils.time2CountDown(this)
                }
            }
        }
    }

    private var showTime = false

    private lateinit var stepItems: ArrayList<StepItem>

    private fun verifyRecordStart() {
        // Mode codes: self-read gives "2" with an electronic signature and "1" without; otherwise
        // "4" with a signature and "3" without.
        recordMode = if (isSelfRead()) {
            if (isElectronicSignAvailable())
                "2" else "1"
        } else {
            if (isElectronicSignAvailable())
                "4" else "3"
        }
        presenter.recordStartVerify(
            RecordStartVerificationRequest(
                Configs.source,
                Configs.comCode,
                "4.2.0",
                Configs.deviceId,
                StringUtils.policyNum2Str(policyNumList),
                recordMode,
                geoLocations
            )
        )
    }

    private fun onNextStep() {
        showNextStep(false)
        // The next-step button is hidden first. Until the record-finish notification has
        // succeeded, a tap only calls stopRequest and never advances a step.
        if (!recordFinishNotifySucc) {
            stopRequest()
            return
        }
        // A currentStep of -1 means no step has started yet, so this tap begins the session
        // instead of ending a step.
        if (currentStep == -1) {
            // In trial mode the first tap only removes the hint view and shows the tip page.
            // trialGide is then cleared so the next tap continues normally.
            if (from == "trial" && trialGide) {
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(trialHintView)
                trialGide = false
                initTipPage()
                return
            }
            showLoading("处理中...")
            handleLocation()
        } else {
            if (isSelfRead()) {
                onNoCheckResult()
                // The last step's index is size - 1. It records the end time and then shows the
                // signature preview or the stop dialog instead of moving on.
                if (currentStep == stepItems.size - 1) {
                    updateStepEndTime()
                    if (isElectronicSignAvailable()) {
                        showPreviewResult()
                    } else {
                        showStopRecordDialog()
                    }
                } else {
                    endSteps()
                }
            } else {
                // A nonzero check type stops the running task. Type 0 has no check, so a result is
                // posted directly and the step ends.
                if (currentCheckType != 0) {
                    stopTask()
                } else {
                    onNoCheckResult()
                    endSteps()
                }
            }
        }
    }

    private fun handleLocation() {
        // When the location is null, loading is hidden and a failure dialog is shown, so
        // presenter.init is not called.
        if (showLocation) {
            LocationUtils.getLocation(applicationContext).apply {
                if (this == null) {
                    hideLoading()
                    showGeoInfoFailDialog()
                } else {
                    presenter.init(longitude.toString(), latitude.toString())
                }
            }
        } else {
            presenter.init()
        }
    }

    private fun onNoCheckResult() {
        // currentStep must be a valid index here, so this is only reached after the first step has
        // started.
        stepItems[currentStep].let { step ->
            onRecognitionResult(
                PreviewResult(
                    step.stepID,
                    step.stepName,
                    stepStartTime,
                    speechFinishTime,
                    false,
                    true
                )
            )
        }
    }


    private fun startTiming() {
        findViewById<ImageView>(R.id.iv_recording_indicator_tpsl).apply {
            visibility = View.VISIBLE
            (background as AnimationDrawable).start()
        }
        findViewById<TextView>(R.id.tv_recording_indicator_tpsl).apply {
            text = "录制中"
            setTextColor(Color.parseColor("#FF4100"))
        }

        //开启录像指示器
        (findViewById<ImageView>(R.id.iv_volume_indicator_tpsl).background as AnimationDrawable).start()
        (findViewById<TextView>(R.id.tv_record_below_indicator_tpsl).background as AnimationDrawable).start()

        //开始计时
        val elapsedRealtime = SystemClock.elapsedRealtime()
        findViewById<Chronometer>(R.id.tv_record_time_tpsl).apply {
            base = elapsedRealtime
            start()
        }

        findViewById<Chronometer>(R.id.tv_record_time_below_tpsl).apply {
            base = elapsedRealtime
            start()
        }
    }

    @RequiresApi(21)
    private fun start() {
        findViewById<LinearLayout>(R.id.ll_pre_record_tpsl).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_reverse_camera_tpsl).visibility = View.GONE
        findViewById<View>(R.id.ll_reverse_camera_hint_tpsl).visibility = View.GONE
        findViewById<TextView>(R.id.tv_step_num_tpsl).visibility = View.VISIBLE
        startRecording()
    }

    private fun startFirstStep() {
        if (isSelfRead()) {
            //自助录制
            currentStep = 0
            startSteps()
        } else {
            //坐席录制
            handler.postDelayed({
                currentStep = 0
                startSteps()
            }, 1000)
        }
    }
}
