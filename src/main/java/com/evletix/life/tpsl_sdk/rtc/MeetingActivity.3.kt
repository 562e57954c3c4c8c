package com.evletix.life.tpsl_sdk.rtc

import android.animation.ValueAnimator
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.extensions.normalize2SpecLength
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.SpeechRecognitionTask
import com.evletix.life.tpsl_sdk.record.websocket.SimpleListener
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.message.MessageManager
import com.evletix.life.tpsl_sdk.rtc.message.SpeechRecogMessageBody
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.record.SpeechRecognitionRunnable
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.rtc.ui.ScrollRelativeLayout
import com.evletix.life.tpsl_sdk.rtc.ui.SpeechRecognitionView
import com.evletix.life.tpsl_sdk.service.WSManager
import com.evletix.life.tpsl_sdk.service.model.Answerer
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogInit
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogInitContent
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogResponse
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.response.Response
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.ThreadPoolManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Hosts the step flow. Each step item either opens electronic signing, skips ahead, or runs a
 * real-time speech-recognition check fed by websocket messages.
 */
class MeetingActivity : BaseMVPActivity<IMeetingView, IMeetingPresenter>(), IMeetingView,
    TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener, OnDownloadListener, AITask.CallBack {

    companion object {
        /**
         * Kept in the companion object, so the value is shared by every instance of this activity
         * and outlives any single one.
         */
        private var msgId = 0

        fun getMsgId(): Int {
            return msgId
        }

        fun setMsgId(id: Int) {
            msgId = id
        }
    }

    private lateinit var stepItems: ArrayList<StepItem>

    // 当前步骤
    private var currentStep = -1

    private var messageType: String? = null
    private var messageBody: Any? = null
    /**
     * Only the first entry of a step's postCheck list decides this value; see startTask.
     */
    private var currentCheckType = 0 // 当前校验类型：2 语音识别，5 直接进入下一步，其余为0
    private var currentTask: AITask? = null
    private lateinit var mainHandler : Handler
    private val nextStepRunnable = Runnable {
        onNextStep()
    }

    private var stepStartTime = 0
    private var speechFinishTime = 0
    private var speechRecogSucc : Boolean ?= null
    private var speechRecognitionView : SpeechRecognitionView?= null
    private var websocketListener: SimpleListener? = null
    @Volatile
    private var startSpeechRecognition = false

    private var voiceText: String? =  null
    private val submitSpeechRecogRunnable = object : Runnable {
        override fun run() {
            submitSpeechRecogMessage()
        }
    }

    private var speechRecognitionRunnable : SpeechRecognitionRunnable? =  null
    private var isHide = true

    /**
     * 按当前步骤的配置启动对应任务
     */

    private fun startTask() {
        // Order matters: a step with docShow always goes to signing, even if it is self-read or
        // has checks. An empty postCheck list, like self-read, goes straight to
        // showNextStep(true).
        val configStepItem = stepItems[currentStep]
        currentCheckType = 0
        if (configStepItem.docShow != null) {
            startElectronicSign()
        } else if (isSelfRead()) {
            showNextStep(true)
        } else if (configStepItem.postCheck.isEmpty()) {
            showNextStep(true)
        } else {
            // Any postCheck entry after index 0 is ignored.
            when (configStepItem.postCheck[0].checkType) {
                2 ->  {
                    // 实时语音对话分析
                    currentCheckType = 2
                    messageType = "sr"
                    messageBody = SpeechRecogMessageBody(stepItems[currentStep].stepID,
                        configStepItem.postCheck[0].screenTips)
                    submitMessage(false)
                }
                5 -> {
                    currentCheckType = 5
                    onNextStep()
                }
                else -> showNextStep(true)
            }
        }
    }

    /**
     * 开始实时语音识别，通过websocket获取识别结果并展示
     */
    private fun startSpeechRecognitionTask() {
        val stepItem = stepItems[currentStep]
        val task = SpeechRecognitionTask(this, stepItem, stepStartTime, speechFinishTime)

        currentTask = task

        // 5秒后自动进入下一步
        mainHandler?.postDelayed(nextStepRunnable, 5000)

        // 监听websocket消息
        if(websocketListener == null) {
            websocketListener = object : SimpleListener(){
                /**
                 * 监听接收到消息
                 */
                override fun <T : Any?> onMessage(msg: String?, data: T) {
                    if(msg == null) return

                    val stepItemParam = getParam()
                    if (stepItemParam is StepItem && stepItemParam == stepItems[currentStep]) {
                        try {
                            val responseType = object : TypeToken<Response<SpeechRecogResponse>>() {}.type
                            val resp = Gson().fromJson<Response<SpeechRecogResponse>>(msg, responseType)
                            if (resp != null && resp.isSuccess && resp.data != null) {
                                // Type 1 marks the start of an answer. The recognition runnable is
                                // submitted at most once, even if several type 1 messages arrive.
                                if (resp.data?.type == 1) {
                                    // 开始回答
                                    if (speechRecognitionRunnable == null) {
                                        speechRecognitionRunnable = SpeechRecognitionRunnable()
                                        ThreadPoolManager.getFixedThreadPool().submit(speechRecognitionRunnable)
                                    }
                                    startSpeechRecognition = true
                                } else if (resp.data?.type == 2) {
                                    // Once the task has recorded a success, later results for this
                                    // step are ignored.
                                    if(currentTask is SpeechRecognitionTask &&
                                        (currentTask as SpeechRecognitionTask).recognitionSucc()) return
                                    // 获取最后一次语音对话结果
                                    val voiceText = resp.data?.result?.voiceText ?: ""
                                    // Only the text shown on screen is cut to 32 characters; the
                                    // full text is kept for submission.
                                    val recognitionText = normalize2SpecLength(voiceText, 32)

                                    speechRecognitionView?.setRecognitionResult(recognitionText)
                                    this@MeetingActivity.voiceText = resp.data?.result?.voiceText
                                    speechRecogSucc = false
                                    // 处理message
                                    mainHandler?.postDelayed(submitSpeechRecogRunnable, 200)
                                    // On success the pending failure submit and the 5-second
                                    // fallback are both cancelled. The success is then sent at
                                    // once, with success = true and no voice text.
                                    if (resp.data?.success == true) {
                                        mainHandler?.removeCallbacks(submitSpeechRecogRunnable)
                                        this@MeetingActivity.voiceText = null
                                        speechRecogSucc = true
                                        submitSpeechRecogMessage()
                                        mainHandler?.removeCallbacks(nextStepRunnable)
                                        (currentTask as? SpeechRecognitionTask)?.recognizeSucc()
                                    }
                                }
                            }
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                }

                override fun onConnected() {
                    val stepItemParam = getParam()
                    if (stepItemParam is StepItem && stepItemParam == stepItems[currentStep]) {
                        // 发送开始识别信息
                        val stepItem = stepItems.get(currentStep)
                        if ( stepItem.postCheck.isEmpty()) return
                        val activityConfigCheck = stepItem.postCheck.get(0)
                        // The first check must carry vaR here; if it is null, !! throws inside the
                        // listener callback.
                        val config = activityConfigCheck.vaR!!
                        val answerer = Answerer(config.answerer.role, config.answerer.name, config.answerer.gender,
                            config.answerer.birthday, config.answerer.certiType, config.answerer.certiCode)
                        // Asks the server for recognition of 16 kHz PCM audio.
                        val content = SpeechRecogInitContent(answerer, config.expectedAnswer, "pcm", 16000)
                        val speechRecogInit = SpeechRecogInit(1, content)
                        WSManager.instance.send(Gson().toJson(speechRecogInit))
                    }
                }

            }
            WSManager.instance.setListener(websocketListener!!)
        }

        // Must be set before task.start() so replies for this step pass the param check.
        websocketListener!!.setParam(stepItem)
        task.callBack(this)
        task.start()
    }



    private fun submitSpeechRecogMessage() {
        // 提交语音识别消息
        messageType = "sr"

        messageBody = SpeechRecogMessageBody(stepItems[currentStep].stepID,
            success = speechRecogSucc, voiceText = voiceText)
        presenter.submitSpeechRecogMessage(MessageManager.instance.createMessageRequest(messageBody, messageType))
    }



    /**
     * 显示语音识别面板，并支持滑动/点击展开收起
     */
    private fun showSpeechLayout() {
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.VISIBLE
        // A step marked isRead_2 that is not self-read starts collapsed, pushed 227 dp off to the
        // right; otherwise it starts open.
        if(!isSelfRead() && stepItems[currentStep].isRead_2) {
            isHide = true
            setSpeechLayout(DisplayUtils.dip2px(this, 227f))
        } else {
            isHide = false
            setSpeechLayout(0)
        }
        findViewById<ScrollRelativeLayout>(R.id.rl_meeting_tpsl).setOnScrollListener(object : ScrollRelativeLayout.OnScrollListener{
            override fun onMove(offset: Float) {
                setSpeechLayout(offset.toInt())
            }

            // A negative offset opens the panel, a positive one closes it. A release with zero
            // offset leaves the state as it is.
            override fun onRelease(offset: Float) {
                if (offset == 0f) return
                smoothScroll(offset < 0)
                isHide = offset > 0
            }
        })
        findViewById<ImageView>(R.id.iv_arrow_speech_tpsl).setOnClickListener {
            autoScroll()
        }
    }

    private fun autoScroll(onlyHide : Boolean = false) {
        // onlyHide only ever closes the panel; if it is already hidden, nothing happens.
        if (onlyHide) {
            if (!isHide) {
                smoothScroll(false)
                isHide = true
            }
        } else {
            smoothScroll(isHide)
            isHide = !isHide
        }
    }

    private fun setSpeechLayout(offset : Int) {
        val rl = findViewById<RelativeLayout>(R.id.rl_speech_tpsl)
        val rlParams = rl.layoutParams as RelativeLayout.LayoutParams
        // The margin is clamped to [-227 dp, 0]. For example, a right margin of 0 moved by an
        // offset of 227 dp gives -227 dp, which is fully hidden. Any larger offset stops there
        // too.
        var marseX = rlParams.rightMargin - offset
        if (marseX > 0) {
            marseX = 0
        } else if (marseX < DisplayUtils.dip2px(this, -227f)) {
            marseX = DisplayUtils.dip2px(this, -227f)
        }
        rlParams.rightMargin = marseX
        rl.layoutParams = rlParams
    }

    private fun smoothScroll(direction: Boolean) {
        val rl = findViewById<RelativeLayout>(R.id.rl_speech_tpsl)
        val rlParams = rl.layoutParams as RelativeLayout.LayoutParams
        val currentMarge = rlParams.rightMargin
        val anim: ValueAnimator
        // true animates to margin 0 (shown), false to -227 dp (hidden), over 200 ms. Each frame
        // writes into the same params object.
        if (!direction) {
            anim = ValueAnimator.ofInt(currentMarge, DisplayUtils.dip2px(this, -227f))
        } else {
            anim = ValueAnimator.ofInt(currentMarge, 0)
        }
        anim.repeatCount = 0
        anim.duration = 200
        anim.addUpdateListener { animation ->
            rlParams.rightMargin = animation.getAnimatedValue() as Int
            rl.setLayoutParams(rlParams)
        }
        anim.start()
    }

}
