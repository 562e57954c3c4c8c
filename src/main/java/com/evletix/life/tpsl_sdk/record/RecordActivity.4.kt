package com.evletix.life.tpsl_sdk.record

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.record.camera.RecordManager
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.model.VideoModel
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView
import com.evletix.life.tpsl_sdk.record.ui.ScrollTextureView
import com.evletix.life.tpsl_sdk.service.model.QRCode
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.SynthesizerListener
import java.io.File

class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(), IRecordView, IMediaData, LifecycleOwner,
    AITask.CallBack, ElectronicSignView.OnElectronicSignListener,SynthesizerListener {
    private val REQUEST_CODE = 0
    private val recordManager = RecordManager.instance

    private var videoLength = 0
    private var recordedTime = 0
    private lateinit var videoModel: VideoModel
    private lateinit var recordStartTime: String
    private lateinit var recordMode: String

    private lateinit var handler: Handler

    private lateinit var dirPath: String

    private lateinit var notifyRequest: RecordNotifyRequest
    private var userOpen = false

    private var appntInsuredVerifyQrCode: QRCode? = null
    private lateinit var contNo: String
    private lateinit var policyNumList: ArrayList<String>
    private lateinit var stepItems: ArrayList<StepItem>
    private var sessionId: String? = null

    private var preRecordHintView: PreRecordHintView? = null

    private lateinit var projectionManager: MediaProjectionManager


    //语音合成
    private var speechSynthesizer: SpeechSynthesizer? = null
    var speechSpeed = "85"
    private var currentStep = -1
    private var from = "default"
    private var isHide = true

    private fun initCamera() {
        //初始化相机预览
        recordManager.autoPreview(
            findViewById<ScrollTextureView>(R.id.sv_tpsl) as TextureView,
            videoModel,
            dirPath,
            FileUtils.createLogFile("${this.getExternalFilesDir("")}/logFiles"),
            policyNumList,
            resources.displayMetrics.densityDpi,
            resources.displayMetrics.widthPixels / resources.displayMetrics.heightPixels.toFloat()
        ) { width, height -> initTextureView(width, height) }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun initTTs() {
        //语音配置对象初始化
        SpeechUtility.createUtility(this, "appid=${Configs.speechAppid}")
        //1.创建SpeechSynthesizer对象，第二个参数：本地合成时传InitListener
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(this, object : InitListener {
            override fun onInit(p0: Int) {
                // A non-zero code means the synthesizer failed to initialise. The start button is
                // made clickable again so the user can retry. Only code 0 goes on to start().
                if (p0 != 0) {
                    showMessage("初始化失败: $p0")
                    findViewById<TextView>(R.id.tv_start_record_tpsl).isClickable = true
                } else {
                    start()
                }
            }
        })
    }

    /*设置语音合成参数*/
    private fun setParam() {
        speechSynthesizer?.apply {
            // Uses the cloud engine, so synthesis needs a network connection. The speed comes from
            // speechSpeed, which defaults to "85".
            setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
            setParameter(SpeechConstant.VOICE_NAME, "x_yaoyao")// 设置发音人
            setParameter(SpeechConstant.SPEED, speechSpeed) // 设置合成语速
            setParameter(SpeechConstant.PITCH, "50") // 设置合成音调
            setParameter(SpeechConstant.VOLUME, "50") //设置合成音量
            setParameter(
                SpeechConstant.STREAM_TYPE,
                AudioManager.STREAM_MUSIC.toString()
            )
        }
    }

    /**
     * 初始化AI任务
     */
    private fun initAI() {
        launchCommonPool {
            initAITask(this@RecordActivity)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun startRecording() {
        //请求录屏权限
        projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(
            projectionManager.createScreenCaptureIntent(),
            REQUEST_CODE
        )
    }

    /**
     * 准备录制参数
     */
    private fun prepareRecording() {
        startTiming()
        //保存封面
        handler.postDelayed({ saveThumbnail() }, 100)
    }

    /**
     * 保存录屏封面
     */
    private fun saveThumbnail() {
        dirPath.run {
            val file = File(this)
            // The directory must exist before the bitmap is saved to it on the background pool.
            if (!file.exists())
                file.mkdirs()

            launchCommonPool {
                BitmapUtils.decode2Bitmap(
                    recordManager.imageData,
                    recordManager.imageWidth,
                    recordManager.imageHeight
                ).run { BitmapUtils.save2File(dirPath, "thumbnail", this) }
            }
        }
    }


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            // A cancelled capture request or missing result data ends the activity, and recording
            // never starts.
            if (resultCode != RESULT_OK || data == null) {
                exit()
                return
            }
            // Order matters: capture starts first, then timing and the thumbnail, then the first
            // step.
            recordManager.startRecording(handler, projectionManager.getMediaProjection(resultCode, data))
            prepareRecording()
            startFirstStep()
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun stopRecording() {
        recordManager.stopRecording()
        // Snapshot of the elapsed time at the moment recording stops.
        videoLength = recordedTime
        stopRequest()
    }

    private fun stopRequest() {
        if (from == "bank_create") {
            // Bank recordings get a generated contract number, for example "bank-" followed by the
            // current epoch millis.
            contNo = "bank-" + System.currentTimeMillis()
            handlerBankRecordData(contNo, null)
        } else if (from == "trial") {
            try {
                FileUtils.delete(this.dirPath)
                FileUtils.delete("${this.getExternalFilesDir("")}/tmpPicture")
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Sent from finally, so the trial notify goes out even when deleting the local
                // files throws.
                presenter.trialFinishNotify(
                        TrialNotifyRequest(
                                Configs.agentInfo.orgCode,
                                Configs.agentInfo.agentCode,
                                Configs.agentInfo.agentType,
                                Configs.agentInfo.name,
                                StringUtils.policyNum2Str(policyNumList),
                                recordStartTime
                        )
                )
            }
        } else {
            sendRecordFinishNotify()
        }
    }

    private fun sendRecordFinishNotify() {
        notifyRequest = RecordNotifyRequest(
            Configs.source,
            StringUtils.policyNum2Str(policyNumList),
            Configs.comCode,
            recordStartTime,
            "4.2.0",
            Configs.deviceId,
            recordMode
        )

        presenter.recordFinishNotify(notifyRequest)
    }

    /**
     * 初始化引导页
     */
    private fun initTipPage() {
        preRecordHintView = PreRecordHintView(this, appntInsuredVerifyQrCode, sessionId) { showNextStep(it) }
        // -1 is MATCH_PARENT for both width and height, so the hint view covers the whole root.
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(preRecordHintView, ViewGroup.LayoutParams(-1, -1))
        bringTop2Front()
    }

    /**
     * 初始化手动语音面板
     */
    private fun showSpeechLayout() {
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.VISIBLE
        var scanMargin = 0
        if (!isSelfRead()) {
            // Indexes by currentStep, which starts at -1, so a step must already be selected. A
            // step that is not self-read and has isRead_2 set starts with the panel hidden.
            if (stepItems[currentStep].isRead_2) {
                isHide = true
                // 205 dp is the same amount setSpeechLayout clamps to, so this offset pushes the
                // panel fully to its hidden limit.
                scanMargin = DisplayUtils.dip2px(this, 205f)
            } else
                isHide = false
        } else
            isHide = false
        setSpeechLayout(scanMargin)

        findViewById<ScrollTextureView>(R.id.sv_tpsl).setOnScrollListener(object : ScrollTextureView.OnScrollListener {
            override fun onMove(offset: Float) {
                setSpeechLayout(offset.toInt())
            }

            override fun onRelease(offset: Float) {
                // A release with no movement leaves the panel where it is. A negative offset opens
                // the panel and a positive one hides it.
                if (offset == 0f) return
                smoothScroll(offset < 0)
                isHide = offset > 0
            }
        })
        findViewById<ImageView>(R.id.iv_arrow_speech_tpsl).setOnClickListener { autoScroll() }
    }

    /**
     * 自动收起展开稿本面板
     */
    private fun autoScroll(onlyHide: Boolean = false) {
        if (onlyHide) {
            // Hide-only mode: if the panel was open it is closed, and userOpen records that it had
            // been open. If it was already hidden, userOpen is cleared.
            if (!isHide) {
                smoothScroll(false)
                isHide = true
                userOpen = true
            } else {
                userOpen = false
            }
        } else
            if (isHide) {
                smoothScroll(true)
                isHide = false
            } else {
                smoothScroll(false)
                isHide = true
            }
    }

    private fun setSpeechLayout(offset: Int) {
        val params = findViewById<RelativeLayout>(R.id.rl_speech_tpsl).layoutParams as RelativeLayout.LayoutParams
        // A positive offset lowers rightMargin. The result is clamped to the range [-205 dp, 0].
        // For example, a margin of 0 with an offset of 300 px at density 2 becomes -300 and is
        // then clamped to -410.
        var marginRight = params.rightMargin - offset
        if (marginRight > 0) {
            marginRight = 0
        } else if (marginRight < DisplayUtils.dip2px(this, -205f)) {
            marginRight = DisplayUtils.dip2px(this, -205f)
        }
        params.rightMargin = marginRight
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).layoutParams = params
    }

}
