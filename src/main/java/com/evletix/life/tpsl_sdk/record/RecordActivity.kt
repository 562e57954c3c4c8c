/*
 * Runs a guided, step-by-step recorded session on a landscape camera preview while the screen is
 * captured to video. The session moves through these stages: environment checks on a hint page, a
 * server init that supplies the start time, start verification, fetching the steps, speech-engine
 * init, screen-capture consent, and then a per-step loop driven by startSteps and endSteps. Each
 * step may read its script aloud, run a face, speech, title or ID check, jump ahead automatically,
 * or show a document for electronic signing. Asynchronous results come back through the presenter
 * view callbacks, the AITask callbacks, the synthesizer listener and the electronic-sign listener.
 * They share currentStep, currentCheckType, currentTask, results and the finished flag. A preview
 * of the step results lets the user re-record chosen steps or stop, and stopping sends a finish
 * notify that hands off to the upload, trial or bank record screens.
 */
package com.evletix.life.tpsl_sdk.record

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.record.BankRecordActivity
import com.evletix.life.tpsl_sdk.bank.service.model.BankRecord
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.dialog.BackHomeWarningDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.extensions.bringToFrontWithVisibility
import com.evletix.life.tpsl_sdk.extensions.normalize2SpecLength
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.setScaleAnim
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.extensions.splitWithLength
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.record.camera.RecordManager
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.contract.RecordPresenter
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.model.VideoModel
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.FaceRecognitionTask
import com.evletix.life.tpsl_sdk.record.task.IDRecognitionTask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.task.SpeechRecognitionTask
import com.evletix.life.tpsl_sdk.record.task.TitleRecognitionTask
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.record.ui.FaceRecognitionView
import com.evletix.life.tpsl_sdk.record.ui.IDMaskView
import com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView
import com.evletix.life.tpsl_sdk.record.ui.PreviewResultView
import com.evletix.life.tpsl_sdk.record.ui.ReverseRelativeLayout
import com.evletix.life.tpsl_sdk.record.ui.ScrollTextureView
import com.evletix.life.tpsl_sdk.record.ui.SpeechRecognitionSuccView
import com.evletix.life.tpsl_sdk.record.ui.TitleMaskView
import com.evletix.life.tpsl_sdk.record.ui.TrialHintView
import com.evletix.life.tpsl_sdk.record.websocket.SimpleListener
import com.evletix.life.tpsl_sdk.record.websocket.response.ErrorResponse
import com.evletix.life.tpsl_sdk.service.WSManager
import com.evletix.life.tpsl_sdk.service.model.AICheck
import com.evletix.life.tpsl_sdk.service.model.Answerer
import com.evletix.life.tpsl_sdk.service.model.DocShowConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignInfo
import com.evletix.life.tpsl_sdk.service.model.ForceReadConfig
import com.evletix.life.tpsl_sdk.service.model.GeoInfoResponse
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.IdentityVerificationItem
import com.evletix.life.tpsl_sdk.service.model.QRCode
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.RecordResult
import com.evletix.life.tpsl_sdk.service.model.RecordStartVerificationRequest
import com.evletix.life.tpsl_sdk.service.model.RecordStartVerificationResponse
import com.evletix.life.tpsl_sdk.service.model.RecordSteps
import com.evletix.life.tpsl_sdk.service.model.SignedDocs
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogInit
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogInitContent
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogResponse
import com.evletix.life.tpsl_sdk.service.model.SpeechShowConfig
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.UploadAICheck
import com.evletix.life.tpsl_sdk.service.model.UploadIDPicture
import com.evletix.life.tpsl_sdk.service.model.UploadPicture
import com.evletix.life.tpsl_sdk.service.model.UploadVideo
import com.evletix.life.tpsl_sdk.service.model.WatermarkConfig
import com.evletix.life.tpsl_sdk.service.response.Response
import com.evletix.life.tpsl_sdk.trial.TrialActivity
import com.evletix.life.tpsl_sdk.upload.UploadActivity
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.CHECKTYPE
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DateUtils
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.GsonUtils
import com.evletix.life.tpsl_sdk.utils.LocationUtils
import com.evletix.life.tpsl_sdk.utils.MESSAGE
import com.evletix.life.tpsl_sdk.utils.ROLE
import com.evletix.life.tpsl_sdk.utils.SPUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.evletix.tpaiface_doublerecording.tpdr_ai
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.SynthesizerListener
import java.io.File
import org.greenrobot.eventbus.EventBus

/**
 * As IMediaData it passes the camera frame and its size from RecordManager to the recognition
 * tasks, which are all given this activity. As AITask.CallBack it receives each task's start,
 * count-down, success, result and finish events. As SynthesizerListener only onCompleted drives
 * the flow.
 */
class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(), IRecordView, IMediaData, LifecycleOwner, AITask.CallBack, ElectronicSignView.OnElectronicSignListener,SynthesizerListener {

    /**
     * Both configs are parsed from JSON intent extras in onCreate and are null when the extra is
     * missing; setRecordParams treats null as switched off.
     */
    private var docShowConfig: DocShowConfig?=null
    private var speechShowConfig: SpeechShowConfig?=null

    /**
     * A copy of the server step list. showPreviewResult rebuilds stepItems as a filtered subset of
     * it, keeping server order, so a re-record never loses steps that a previous filter dropped.
     */
    private lateinit var originSteps: ArrayList<StepItem>

    /**
     * It is -1 until the first step starts, and onNextStep reads -1 as "still before recording".
     * After that it indexes stepItems; endSteps can push it to stepItems.size for one call, and
     * startSteps then clamps it back to the last index.
     */
    private var currentStep: Int = -1
    /**
     * Chosen per step in startSteps from the step's first postCheck entry and the recognition
     * switches; it picks the task in startTask and the overlay handling in onTaskStart,
     * onTaskFinished and onRecognitionSucc.
     */
    private var currentCheckType: Int = -1

    /**
     * The task that is running; endSteps and stopTask set it to null so a finished task is never
     * stopped twice.
     */
    private var currentTask: AITask? = null

    /**
     * One StepIndex per server step, filled in getRecordStepsSucc. onRecognitionResult inserts new
     * results at index 0, so stepList[0] is always the newest attempt of that step.
     */
    private val results = ArrayList<StepIndex>()

    /**
     * Length in whole seconds, copied from recordedTime when recording stops and written into the
     * uploaded video record.
     */
    private var videoLength = 0

    /**
     * Set only by exit. Once set, dialogs are no longer shown and startSteps, endSteps and
     * onTaskFinished return early, so callbacks that arrive late cannot start a new step.
     */
    private var finished: Boolean = false
    private lateinit var recordingNo: String

    private lateinit var policyNumList: ArrayList<String>
    private lateinit var dirPath: String
    private lateinit var storagePath: String

    private var speechSynthesizer: SpeechSynthesizer? = null

    /**
     * Overwritten by setRecordParams from speechShowConfig; when false the session is self-read
     * (see isSelfRead) and no step is read aloud.
     */
    private var isBroadcast = true
    private lateinit var recordType: String
    private lateinit var recordStartTime: String
    /**
     * The shared RecordManager singleton, which owns the camera preview, the screen recording and
     * the frames handed to tasks.
     */
    private var recordManager: RecordManager = RecordManager.instance
    private lateinit var videoModel: VideoModel

    private lateinit var productName: String
    private lateinit var bankCode: String
    private lateinit var applyOrPolicyCode: String

    private var preRecordHintView: PreRecordHintView? = null
    private lateinit var idRecognitionView: IDMaskView
    private lateinit var faceRecognitionView: FaceRecognitionView
    private lateinit var titleRecognitionView: TitleMaskView
    private lateinit var trialHintView: TrialHintView
    internal var electronicSignView: ElectronicSignView? = null

    private var sessionId: String? = null
    private var idList: ArrayList<RoleEntity>? = null
    private lateinit var faceRecogInfo: AICheck
    private var identityVerificationResult: ArrayList<IdentityVerificationItem>? = null
    private var geoLocations: ArrayList<GeoLocation>? = null

    private lateinit var stepItems: ArrayList<StepItem>

    private var scanDateTime: String? = null

    /**
     * Passed as SpeechConstant.SPEED in setParam before every utterance. initFirstPage sets it to
     * "85", "70" or "50" according to the user's choice.
     */
    var speechSpeed: String = "85"

    /**
     * Together with !isBroadcast this makes isSelfRead true, which disables text-to-speech and
     * every AI check.
     */
    internal var isSelfSpeech: Boolean = false//自我陈述
    /**
     * Holds the single on-screen person count taken from the step response's aiCheck; it is
     * reported in UploadAICheck.
     */
    private val onScreenPersons = ArrayList<Int>()
    /**
     * Chooses the finish path in stopRequest and recordFinishNotifySucc: "trial", "bank_create",
     * "bank_rectify" or anything else for the normal upload path.
     */
    private var from = "default"
    /**
     * Only "upload" changes behaviour: exit then returns to MainTabActivity with CLEAR_TOP instead
     * of just finishing.
     */
    private var pageFrom = "detail"

    private lateinit var appntName: String
    private var appntGender: Int = 0
    private var appntBirthDay: String? = null
    private var appntAge: Int = 0
    private var appntInsuredVerifyQrCode: QRCode? = null

    private lateinit var contNo: String
    /**
     * Whole seconds since recording began, updated on every chronometer tick. Step start, speech
     * finish and step end times are all taken from it.
     */
    private var recordedTime: Int = 0
    /**
     * Set in verifyRecordStart and sent again in the finish notify and in the bank record.
     */
    private lateinit var recordMode: String


    /**
     * A main-looper handler. It is given to RecordManager.startRecording, and its handleMessage
     * turns MESSAGE.VIDEO_EXCEPTION into the exception dialog. It also carries the delayed step
     * runnables, which onDestroy removes all at once.
     */
    private lateinit var handler: Handler

    /**
     * Watermark switches read from the watermark config JSON; they control the local-time and
     * location overlays and their resizing in shrinkIndicator.
     */
    private var showTime = false
    private var showLocation = false


    private var warningDialog: BaseSelectDialog? = null
    /**
     * Passed unchanged to the face, ID and title recognition tasks.
     */
    var recordingAI = tpdr_ai.getInstance()
    private var exceptionDialog: BackHomeWarningDialog? = null
    private var backHomeWarningDialog: BackHomeWarningDialog? = null
    private var stopRecordDialog: BaseSelectDialog? = null
    private var getGeoInfoFailDialog: BaseSelectDialog? = null
    private var speechExceptionDialog: BaseSelectDialog? = null
    private lateinit var notifyRequest: RecordNotifyRequest
    private var forceReadConfig: ForceReadConfig? = null

    private lateinit var projectionManager: MediaProjectionManager


    //识别开关
    private var speechRecogOn: Boolean = true
    /**
     * These recognition switches are overwritten by setRecordParams. startSteps turns a step whose
     * check type is switched off into CHECKTYPE.NO_CHECK.
     */
    private var faceRecogOn: Boolean = true
    private var idRecogOn: Boolean = true
    private var titleRecogOn: Boolean = true
    /**
     * Server-side switch for electronic signing; it only takes effect combined with the user's
     * choice electronicSign (isElectronicSignAvailable).
     */
    private var electronicSignOn = false

    /**
     * Created once by the first speech-recognition step and registered with WSManager; later steps
     * reuse it and only replace its param with the current StepItem.
     */
    private var listener:SimpleListener? =null

    /**
     * Set by onFaceRecognitionResult ("S" on success, "L" otherwise) and sent in UploadAICheck.
     */
    private var faceRecognitionDesc: String? =null
    private var faceRecognitionSucc: String? =null
    /**
     * Queue of text chunks for the current forced-reading step. The head is the chunk being
     * spoken; onCompleted removes it only after it finished without error, so a retry replays the
     * same chunk.
     */
    private var speakArrays= ArrayList<String>()

    /**
     * True when the script panel is collapsed to the -205dp right margin. Every method that opens
     * or collapses the panel updates it, so it matches what is on screen.
     */
    private var isHide = true
    /**
     * True until the trial guide has been dismissed once by the next-step button.
     */
    private var trialGide = true
    /**
     * The user's paper/electronic choice from initFirstPage; electronic is the default, matching
     * signSelect(true).
     */
    private var electronicSign = true
    /**
     * Set when autoScroll(true) had to collapse a panel the user had open; startSteps then reopens
     * it at the next step and clears the flag.
     */
    private var userOpen = false
    /**
     * Stored from onNext and read by the next startElectronicSign to decide whether the preview
     * must shrink again.
     */
    private var isSigning = false
    /**
     * False after a failed finish or trial notify. onNextStep then retries stopRequest instead of
     * advancing steps.
     */
    private var recordFinishNotifySucc = true


    /**
     * Shows the next-step button. startSpeechRecognition posts it with a 5 s delay, and a
     * successful recognition message removes it.
     */
    private val runnable: Runnable = Runnable {
        showNextStep(true)
    }
    /**
     * Posted 30 s after a QR code is scanned when onQRCodeScanned is asked to show next step;
     * onSigned and onNext remove it.
     */
    private val electronicNextStepRunnable: Runnable = ElectronicNextStepRunnable(this)
    // 录制前的环境检测：电池、耳机、蓝牙、音量、网络状态变化都通过广播监测
    private var mReceiver = object: BroadcastReceiver() {
        // Each branch acts only while preRecordHintView is a child of the root layout.
        // indexOfChild returns -1 before the view is added and after initSucc removes it, so the
        // broadcasts are ignored once recording has begun.
        override fun onReceive(context:Context?, intent: Intent?) {
            val action = intent?.action
            Log.e("TAG",action)
            // An intent without an action is ignored.
            if (TextUtils.isEmpty(action)) {
                return
            }
            if (TextUtils.equals(action, Intent.ACTION_BATTERY_CHANGED)) {
                // 更新电池状态
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckBattery()
                }
            } else if (TextUtils.equals(action, Intent.ACTION_HEADSET_PLUG)) {
                // 耳机插拔监听
                val headSetStatus = intent!!.getIntExtra("state", -999) // -999为未获取到状态时的默认值
                // The "state" extra defaults to -999, and only the values 0 and 1 are forwarded,
                // so any other value leaves the hint view unchanged.
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    if (headSetStatus == 0) {
                        // 拔出耳机
                        preRecordHintView?.wiredHeadsetConnectChange(false)
                    } else if (headSetStatus == 1) {
                        // 插入耳机
                        preRecordHintView?.wiredHeadsetConnectChange(true)
                    }
                }
            } else if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)){
                // Only STATE_OFF of the adapter is forwarded, as a headset disconnect; the adapter
                // turning on is left to the headset connection broadcast below.
                val blueTooth = intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, -999)
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    when (blueTooth) {
                        BluetoothAdapter.STATE_OFF -> {
                            // 蓝牙开关关闭
                            preRecordHintView?.bluetoothHeadsetConnectChange(false)
                        }
                    }
                }
            } else if(TextUtils.equals(action, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
                // 蓝牙连接状态改变时的广播状态值
                val blueTooth = intent!!.getIntExtra(BluetoothHeadset.EXTRA_STATE, -999)
                // Only the connected and disconnected headset states are forwarded; intermediate
                // connecting states are ignored.
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    when (blueTooth) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // 蓝牙耳机连接上
                            preRecordHintView?.bluetoothHeadsetConnectChange(true)
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            // 蓝牙耳机断开
                            preRecordHintView?.bluetoothHeadsetConnectChange(false)
                        }
                    }
                }
            } else if(TextUtils.equals(action, "android.media.VOLUME_CHANGED_ACTION")){
                // 音量发生变化
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    // The volume action is a raw string with no public constant;
                    // registerBroadcastReceiver adds the same string.
                    preRecordHintView?.reCheckVolume()
                }
            } else if(TextUtils.equals(action, CONNECTIVITY_ACTION)){
                // 网络状态发生变化
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckNetwork()
                }
            }
        }
    }

    /**
     * Every intent extra and config is read before initWidget, because initCamera needs
     * videoModel, dirPath and policyNumList, and initLocation needs showTime and showLocation. The
     * receiver is registered here and unregistered in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on for the whole session so a long step cannot be cut off by the
        // display timing out.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.layout_record_activity_tpsl)
        policyNumList = intent.getStringArrayListExtra("policy_num_list") ?: ArrayList()
        dirPath = intent.getStringExtra("dir_path") ?: ""
        from = intent.getStringExtra("from") ?: "default"
        idList = intent.getParcelableArrayListExtra("id_num")
        scanDateTime = intent.getStringExtra("scan_date_time")

        pageFrom = intent.getStringExtra("page_from") ?: "default"

        //投保人信息
        appntName = intent.getStringExtra("applicant_name") ?: ""
        appntGender = intent.getIntExtra("applicant_gender", 0)
        recordType = intent.getStringExtra("record_type")
        appntBirthDay = intent.getStringExtra("applicant_birthday")
        // appntAge is read later by initFirstPage: above 60 the default reading speed becomes "70"
        // instead of "85".
        appntAge = DateUtils.getAge(appntBirthDay)

        docShowConfig = Gson().fromJson(intent.getStringExtra("docShow_config"), DocShowConfig::class.java)
        speechShowConfig = Gson().fromJson(intent.getStringExtra("speechShow_config"), SpeechShowConfig::class.java)

        // A missing watermark config yields null here, and the == true checks then leave both
        // overlays off.
        val watermarkConfig = Gson().fromJson(intent.getStringExtra("watermark_config"), WatermarkConfig::class.java)
        showLocation = watermarkConfig?.location?.on == true
        showTime = watermarkConfig?.time?.on == true

        forceReadConfig = Gson().fromJson(intent.getStringExtra("force_read_config"), ForceReadConfig::class.java)

        appntInsuredVerifyQrCode = intent.getParcelableExtra("appnt_insured_verify")

        sessionId = intent.getStringExtra("session_id")

        val mainLooper = Looper.getMainLooper()
        handler = object : Handler(mainLooper) {
            override fun handleMessage(msg: Message?) {
                val what: Int? = msg?.what
                if (what == MESSAGE.VIDEO_EXCEPTION) {
                    showExceptionDialog()
                }
            }
        }
        // Working folder for pictures taken by the recognition tasks; the trial path deletes it
        // when stopping.
        storagePath = "${this.getExternalFilesDir("")}/tmpPicture"

        productName = intent.getStringExtra("product_name") ?: ""
        bankCode =  intent.getStringExtra("bank_code") ?: ""
        applyOrPolicyCode =  intent.getStringExtra("apply_or_policy_code") ?: ""

        // Configs.videoParams must already be set, because it is dereferenced with !!. The model
        // carries the resolution, bitrate and frame count used by initCamera.
        videoModel = VideoModel(Configs.videoParams!!.video.vResolutionWidth, Configs.videoParams!!.video.vResolutionHeight, Configs.videoParams!!.video.vBitrate, Configs.videoParams!!.video.vFrameNum)
        // 注册电池状态广播等异常状态变化广播
        registerBroadcastReceiver()
        initWidget()

        // In trial mode a guide overlay and the next-step button come first. onNextStep removes
        // the guide on the first tap and only then shows the environment hint page.
        if("trial" == from){
            trialHintView = TrialHintView(this)
            findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(trialHintView, MATCH_PARENT)
            showNextStep(true)
        }else{
            initTipPage()

        }
    }

    override fun createTheme(): Int {
        return R.style.AppTheme_Landscape_tpsl
    }

    override fun createPresenter(): IRecordPresenter {
        return RecordPresenter(this)
    }

    /**
     * Each IMediaData getter reads RecordManager's latest camera frame and size at the time of the
     * call.
     */
    override fun getImageData(): ByteArray {
        return recordManager.getImageData()
    }

    override fun getImageWidth(): Int {
        return recordManager.imageWidth
    }

    override fun getImageHeight(): Int {
        return recordManager.imageHeight
    }

    /**
     * Half of the horizontal letterbox space computed in initTextureView; it stays 0 when the
     * preview fills the screen width. shrinkIndicator adds it back when watermarks return to full
     * size.
     */
    private var textureViewMargin  = 0

    /**
     * Both are seconds on the recordedTime clock. speechFinishTime is set when reading aloud ends
     * and reset to 0 by endSteps, so a step without reading reports 0.
     */
    private var stepStartTime = 0
    private var speechFinishTime = 0

    /**
     * Request code used to match the screen-capture consent result in onActivityResult.
     */
    private val REQUEST_CODE: Int = 256

    /**
     * Holds -1 after a successful utterance and the synthesizer error code otherwise; it appears
     * in the speech exception dialog message.
     */
    private var speechErrorCode = -1

    /**
     * Wires the close, camera-switch, start and next buttons and the two chronometers. The start
     * button disables itself before verifying, and every failure callback of the start chain
     * re-enables it.
     */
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
            findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).setAllReverse(isFrontCamera(), true)
        }
        findViewById<TextView>(R.id.tv_start_record_tpsl).setOnClickListener {
            setClickState(it, false)
            verifyRecordStart()
        }

        findViewById<TextView>(R.id.tv_next_step_tpsl).setOnClickListener {
            onNextStep()
        }

        findViewById<Chronometer>(R.id.tv_record_time_tpsl).text = "00:00:00"
        findViewById<Chronometer>(R.id.tv_record_time_tpsl).setOnChronometerTickListener {
            // The tick handler converts elapsed milliseconds to seconds, for example 65 400 ms to
            // 65, stores them in recordedTime and formats the countdown text.
            val time = SystemClock.elapsedRealtime() - it.base
            time.apply {
                this.div(1000).apply {
                    recordedTime = this.toInt()
                    findViewById<Chronometer>(R.id.tv_record_time_tpsl).text = DateUtils.time2CountDown(this)
                    // The watermark time is the server start time plus the elapsed milliseconds,
                    // not the device clock.
                    if (showTime) {
                        findViewById<TextView>(R.id.tv_local_time_tpsl).text =
                            "北京时间 ${DateUtils.timestamp2Date(DateUtils.date2Timestamp(recordStartTime) + time)}"
                    }
                }
            }
        }

        findViewById<Chronometer>(R.id.tv_record_time_below_tpsl).text = "00:00:00"
        // This second chronometer only mirrors the display and does not update recordedTime.
        findViewById<Chronometer>(R.id.tv_record_time_below_tpsl).setOnChronometerTickListener {
            val time = SystemClock.elapsedRealtime() - it.base
            time.apply {
                this.div(1000).apply {
                    findViewById<Chronometer>(R.id.tv_record_time_below_tpsl).text = DateUtils.time2CountDown(this)
                }
            }
        }
    }

    private fun verifyRecordStart() {
        // Mode codes by case: self-read with signing gives "2", self-read without signing "1",
        // read-aloud with signing "4", read-aloud without signing "3". isSelfRead depends on
        // setRecordParams, so this is only meaningful after initSucc.
        recordMode = if (isSelfRead()) {
            if (isElectronicSignAvailable())
                "2" else "1"
        } else {
            if (isElectronicSignAvailable())
                "4" else "3"
        }
        // geoLocations is null unless init returned a location, which only happens with the
        // location watermark on.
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

    /**
     * Next-step handler. It hides the button first; the paths that need it again show it later.
     */
    private fun onNextStep() {
        showNextStep(false)
        // After a failed finish notify, the next-step button only retries the finish request.
        if (!recordFinishNotifySucc) {
            stopRequest()
            return
        }
        // A step index of -1 means the user is still on the guide or hint page, so a tap starts
        // the location lookup and server init instead of a step.
        if (currentStep == -1) {
            if (from == "trial" && trialGide) {
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(trialHintView)
                trialGide = false
                initTipPage()
                return
            }
            showLoading("处理中...")
            handleLocation()
        } else {
            // Self-read steps have no checks: the step is recorded as passed without an AI result.
            // On the last step the end time is written and the session goes to the preview when
            // signing is on, or to the stop dialog when it is off, without advancing currentStep.
            if (isSelfRead()) {
                onNoCheckResult()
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
                // With a running check, stopping the task leaves advancing to the task's
                // callbacks; a step without a check is recorded and ended here.
                if (currentCheckType != CHECKTYPE.NO_CHECK) {
                    stopTask()
                } else {
                    onNoCheckResult()
                    endSteps()
                }
            }
        }
    }

    /**
     * With the location watermark on, init needs a current fix. A null location hides the loading
     * state and offers a retry dialog that calls this method again.
     */
    private fun handleLocation() {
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

    /**
     * Marks the current step as passed with showPreviewResult false, so createRecordResult leaves
     * its AI check fields null.
     */
    private fun onNoCheckResult() {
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

    /**
     * Both chronometers get the same base, so the main and lower timers always show the same time.
     */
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

    /**
     * Called from the speech engine's successful init: it hides the pre-record controls, the
     * camera switch and its hint, shows the step counter, and asks for screen-capture consent.
     */
    @RequiresApi(21)
    private fun start() {
        findViewById<LinearLayout>(R.id.ll_pre_record_tpsl).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_reverse_camera_tpsl).visibility = View.GONE
        findViewById<View>(R.id.ll_reverse_camera_hint_tpsl).visibility = View.GONE
        findViewById<TextView>(R.id.tv_step_num_tpsl).visibility = View.VISIBLE
        startRecording()
    }

    /**
     * Read-aloud sessions wait 1000 ms on the main handler before step 0; self-read sessions start
     * at once.
     */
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

    // 用于根据视频比例自动调整预览界面大小
    private fun initTextureView(previewWidth: Int, previewHeight: Int) {
        // Fits the preview to full screen height at the camera aspect ratio. Example: a 2340x1080
        // screen and a 1280x720 preview give a width of 1080 x 1.777 = 1920, which is narrower
        // than the screen, so the margin becomes (2340 - 1920) / 2 = 210 px and the controls shift
        // inward by it.
        val screenHeight = resources.displayMetrics.heightPixels
        val screenWidth = resources.displayMetrics.widthPixels
        val ratio = previewWidth * 1.0 / previewHeight
        val params = findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).layoutParams as RelativeLayout.LayoutParams
        params.height = screenHeight
        val width = (screenHeight * ratio).toInt()
        params.width = if (width > screenWidth) screenWidth else width
        findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).layoutParams = params
        // When the computed width is clamped to the screen width, no letterbox exists: the margins
        // keep their layout values and textureViewMargin stays 0.
        if (params.width == screenWidth) {
            return
        }
        textureViewMargin = (resources.displayMetrics.widthPixels - findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).layoutParams.width) / 2
        val closeParams = findViewById<ImageView>(R.id.iv_close_tpsl).layoutParams as LinearLayout.LayoutParams
        closeParams.leftMargin = textureViewMargin
        findViewById<ImageView>(R.id.iv_close_tpsl).layoutParams = closeParams
        val reverseCameraParams = findViewById<ImageView>(R.id.iv_reverse_camera_tpsl).layoutParams as RelativeLayout.LayoutParams
        // Right-side controls get the margin plus 20dp, and the watermarks below get the margin
        // plus 16dp on the left.
        reverseCameraParams.rightMargin = textureViewMargin + DisplayUtils.dip2px(this, 20f)
        findViewById<ImageView>(R.id.iv_reverse_camera_tpsl).layoutParams = reverseCameraParams
        val nextStepParams = findViewById<TextView>(R.id.tv_next_step_tpsl).layoutParams as RelativeLayout.LayoutParams
        nextStepParams.rightMargin = textureViewMargin + DisplayUtils.dip2px(this, 20f)
        findViewById<TextView>(R.id.tv_next_step_tpsl).layoutParams = nextStepParams
        if (showLocation) {
            val locationParams = findViewById<LinearLayout>(R.id.ll_location_tpsl).layoutParams as RelativeLayout.LayoutParams
            locationParams.leftMargin = textureViewMargin + DisplayUtils.dip2px(this, 16f)
            findViewById<LinearLayout>(R.id.ll_location_tpsl).layoutParams = locationParams
        }
        if (showTime) {
            val localTimeParams = findViewById<TextView>(R.id.tv_local_time_tpsl).layoutParams as RelativeLayout.LayoutParams
            localTimeParams.leftMargin = textureViewMargin + DisplayUtils.dip2px(this, 16f)
            findViewById<TextView>(R.id.tv_local_time_tpsl).layoutParams = localTimeParams
        }
    }

    /**
     * The exit warning is built once and reused. It is not shown after exit or while it is already
     * visible; confirming runs exit, which discards the recorded video.
     */
    private fun showWarningDialog() {
        if (finished) return
        if (warningDialog?.isShowing == true) return
        if (warningDialog == null) {
            warningDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("退出将不保存已录内容，是否退出录制?")
                .setOnConfirmListener {
                    warningDialog!!.dismiss()
                    exit()
                }
                .setOnCancelListener {
                    warningDialog!!.dismiss()
                }
                .build()
        }
        warningDialog?.setCancelable(false)
        warningDialog?.setCanceledOnTouchOutside(false)
        warningDialog?.show()
    }

    /**
     * Deletes every file in dirPath whose name contains ".mp4", and shows a message for each one
     * that fails. It then marks the session finished before stopping the task, so callbacks from
     * stopping cannot start another step.
     */
    private fun exit() {
        val dir = File(dirPath)
        // 删除已录制的视频文件
        try {
            if (dir.exists() && dir.isDirectory) {
                val fileList = dir.listFiles()
                val videoList = ArrayList<File>()
                for (file in fileList) {
                    if (file.name.contains(".mp4")) videoList.add(file)
                }
                for (video in videoList) {
                    if (!FileUtils.delete(video.absolutePath)) showMessage("删除视频失败")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        finished = true
        stopTask()
        electronicSignView?.cancelAll()
        preRecordHintView?.onDestroy()
        // A session opened from the upload page goes back to the main tab screen with CLEAR_TOP
        // instead of returning to the previous screen.
        if (pageFrom == "upload") {
            val intent = Intent(this, MainTabActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            finish()
        }
    }

    /**
     * Sets up the pre-record page: the camera switch for BANK login mode, the paper/electronic
     * signing choice when signing is enabled, and the reading-speed choice when read-aloud is on.
     */
    fun initFirstPage() {
        findViewById<LinearLayout>(R.id.ll_pre_record_tpsl).visibility = View.VISIBLE
        if (TextUtils.equals(Configs.loginMode, "BANK")) {
            findViewById<ImageView>(R.id.iv_reverse_camera_tpsl).showVisibility()
            val reverseCameraHint = findViewById<View>(R.id.ll_reverse_camera_hint_tpsl)
            reverseCameraHint.findViewById<TextView>(R.id.tv_hint_text_tpsl).text =
                Html.fromHtml("录制中<font color='#FF4100'>不可切换</font><font color='#333333'>前后摄像头</font>")
            reverseCameraHint.showVisibility()
        }
        // The signing choice starts on electronic; each option's click changes state only when
        // that option is not already selected.
        findViewById<LinearLayout>(R.id.ll_electronic_sign_select_tpsl).showVisibility(electronicSignOn)
        signSelect(true)
        findViewById<LinearLayout>(R.id.ll_paper_sign_tpsl).setOnClickListener { if (!findViewById<ImageView>(R.id.iv_paper_sign_tpsl).isSelected) {
            signSelect(false)
            electronicSign = false
        } }
        findViewById<LinearLayout>(R.id.ll_electronic_sign_tpsl).setOnClickListener { if (!findViewById<ImageView>(R.id.iv_electronic_sign_tpsl).isSelected) {
            signSelect(true)
            electronicSign = true
        } }

        // 初始化语音选择
        if (isBroadcast) {
            // 初始化语速
            val dataList = arrayListOf<ViewGroup>(
                findViewById<RelativeLayout>(R.id.ll_high_speed_tpsl),
                findViewById<RelativeLayout>(R.id.ll_medium_speed_tpsl),
                findViewById<LinearLayout>(R.id.ll_speech_self_tpsl)
            )
            // 年龄大于60 默认 中速
            if (appntAge > 60) {
                // Applicants older than 60 default to the "70" speed with its default label;
                // others default to "85".
                speechSpeed = "70"
                findViewById<RelativeLayout>(R.id.ll_medium_speed_tpsl).isSelected = true
                findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility = View.VISIBLE
            } else {
                speechSpeed = "85"
                findViewById<RelativeLayout>(R.id.ll_high_speed_tpsl).isSelected = true
                findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility = View.VISIBLE
                findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility = View.INVISIBLE
            }
            // 初始化点击事件
            for (viewItem in dataList) {
                // Selecting an option marks only that view as selected and maps it to "85", "70"
                // or, for the self option, "50". The default label follows the selection.
                viewItem.setOnClickListener {
                    // 设置语速
                    val speed = when (viewItem.id) {
                        R.id.ll_high_speed_tpsl -> "85"
                        R.id.ll_medium_speed_tpsl -> "70"
                        else -> "50"
                    }
                    // 设置选中
                    for (view in dataList) {
                        view.isSelected = (view === viewItem)
                    }
                    // 设置显示
                    findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility =
                        if (viewItem.id == R.id.ll_high_speed_tpsl) View.VISIBLE else View.INVISIBLE
                    findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility =
                        if (viewItem.id == R.id.ll_medium_speed_tpsl) View.VISIBLE else View.INVISIBLE
                    speechSpeed = speed
                }
            }
        } else findViewById<View>(R.id.ll_speech_select_tpsl).visibility = View.INVISIBLE // 隐藏语音选择
    }

    // 初始化定位和时间
    private fun initLocation() {
        // Shows the watermark overlays according to the config and mirrors the preview layout when
        // the front camera is active.
        findViewById<TextView>(R.id.tv_local_time_tpsl).showVisibility(showTime)
        findViewById<LinearLayout>(R.id.ll_location_tpsl).showVisibility(showLocation)
        findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).setAllReverse(isFrontCamera())
    }

    // 选择签名
    private fun signSelect(isSelect: Boolean) {
        // The paper and electronic views always hold opposite selected states.
        findViewById<LinearLayout>(R.id.ll_paper_sign_tpsl).isSelected = !isSelect
        findViewById<ImageView>(R.id.iv_paper_sign_tpsl).isSelected = !isSelect
        findViewById<LinearLayout>(R.id.ll_electronic_sign_tpsl).isSelected = isSelect
        findViewById<ImageView>(R.id.iv_electronic_sign_tpsl).isSelected = isSelect
    }

    /**
     * Starts the preview into the scrollable texture view. The screen aspect ratio is passed as
     * width/height in float, and once the preview size is known the callback resizes the layout
     * through initTextureView.
     */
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

    /**
     * Creates the speech utility and synthesizer after the steps are fetched. Init code 0 starts
     * recording through start(); any other code shows it and makes the start button clickable
     * again.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun initTTs() {
        //语音配置对象初始化
        SpeechUtility.createUtility(this, "appid=${Configs.speechAppid}")
        //1.创建SpeechSynthesizer对象，第二个参数：本地合成时传InitListener
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(this, object : InitListener {
            override fun onInit(code: Int) {
                if (code != 0) {
                    showMessage("初始化失败: $code")
                    findViewById<TextView>(R.id.tv_start_record_tpsl).isClickable = true
                } else {
                    start()
                }
            }
        })
    }

    /*设置语音合成参数*/
    private fun setParam() {
        // Re-applied before every startSpeaking, so a speed chosen on the pre-record page is used.
        // It selects the cloud engine and routes audio to the music stream.
        speechSynthesizer?.apply {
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
        // Hands runInitAI to launchCommonPool instead of running it on the main thread.
        launchCommonPool {
            runInitAI()
        }
    }

    /**
     * Opens the system screen-capture consent screen; the answer arrives in onActivityResult under
     * REQUEST_CODE.
     */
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
        // Starts the indicators and timers, then saves the thumbnail 100 ms later through the main
        // handler.
        startTiming()
        //保存封面
        handler.postDelayed({ saveThumbnail() }, 100)
    }

    /**
     * 保存录屏封面
     */
    private fun saveThumbnail() {
        // Creates dirPath if needed, then decodes RecordManager's current frame to a bitmap in the
        // background and saves it there as "thumbnail".
        dirPath.run {
            val file = File(this)
            if (!file.exists())
                file.mkdirs()

            launchCommonPool {
                BitmapUtils.decode2Bitmap(
                    recordManager.getImageData(),
                    recordManager.imageWidth,
                    recordManager.imageHeight
                ).run { BitmapUtils.save2File(dirPath, "thumbnail", this) }
            }
        }
    }

    /**
     * A denied consent or missing data discards the session through exit. Otherwise recording
     * starts with the handler that shows the video exception dialog, then the timers, thumbnail
     * and first step follow in that order.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            if (resultCode != RESULT_OK || data == null) {
                exit()
                return
            }
            recordManager.startRecording(handler, projectionManager.getMediaProjection(resultCode, data))
            prepareRecording()
            startFirstStep()
        }
    }

    /**
     * Stops capture and fixes videoLength to the seconds recorded so far, then sends the finish
     * request for the current mode.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun stopRecording() {
        recordManager.stopRecording()
        videoLength = recordedTime
        stopRequest()
    }

    private fun stopRequest() {
        // Bank creation never asks the server: it builds a local number from "bank-" and the
        // current milliseconds and stores the record on the device.
        if (from == "bank_create") {
            contNo = "bank-" + System.currentTimeMillis()
            handlerBankRecordData(contNo, null)
        } else if (from == "trial") {
            try {
                // Trial files are deleted first. The notify sits in finally, so it is sent even if
                // deletion throws.
                FileUtils.delete(this.dirPath)
                FileUtils.delete("${this.getExternalFilesDir("")}/tmpPicture")
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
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

    /**
     * The request is kept in notifyRequest because recordFinishNotifySucc later reads its
     * recordDateTime for the upload screen.
     */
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
        // The hint view's callback shows or hides the next-step button; it is added full size (-1
        // is MATCH_PARENT).
        preRecordHintView = PreRecordHintView(this, appntInsuredVerifyQrCode, sessionId) { showNextStep(it) }
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(preRecordHintView, ViewGroup.LayoutParams(-1, -1))
        bringTop2Front()
    }

    /**
     * 初始化手动语音面板
     */
    private fun showSpeechLayout() {
        // Runs at step 0. In read-aloud mode a forced-reading first step starts with the panel
        // collapsed by 205dp; otherwise the offset is 0 and the panel stays open.
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.VISIBLE
        var scanMargin = 0
        if (!isSelfRead()) {
            if (stepItems[currentStep].isReadFlag) {
                isHide = true
                scanMargin = DisplayUtils.dip2px(this, 205f)
            } else
                isHide = false
        } else
            isHide = false
        setSpeechLayout(scanMargin)

        // Dragging the preview moves the panel by the same offset. On release a negative offset
        // snaps it open and a positive one collapses it; a release with no movement changes
        // nothing.
        findViewById<ScrollTextureView>(R.id.sv_tpsl).setOnScrollListener(object : ScrollTextureView.OnScrollListener {
            override fun onMove(offset: Float) {
                setSpeechLayout(offset.toInt())
            }

            override fun onRelease(offset: Float) {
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
        // With onlyHide it only collapses an open panel and remembers, through userOpen, that it
        // had been open. Without it, it toggles the panel.
        if (onlyHide) {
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
        // Subtracts the offset and clamps the margin to the range -205dp to 0. Example: margin 0
        // with offset 300 px on a device where 205dp is 615 px gives -300 px; an offset of 700 px
        // is clamped to -615 px.
        var marginRight = params.rightMargin - offset
        if (marginRight > 0) {
            marginRight = 0
        } else if (marginRight < DisplayUtils.dip2px(this, -205f)) {
            marginRight = DisplayUtils.dip2px(this, -205f)
        }
        params.rightMargin = marginRight
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).layoutParams = params
    }

    private fun smoothScroll(open: Boolean) {
        val speechLayout = findViewById<RelativeLayout>(R.id.rl_speech_tpsl)
        val params = speechLayout.layoutParams as RelativeLayout.LayoutParams
        val rmOld = params.rightMargin
        // Animates the margin over 200 ms from its current value to 0 (open) or -205dp
        // (collapsed), and swaps the arrow icon to match.
        val anima = if (!open) ValueAnimator.ofInt(rmOld, DisplayUtils.dip2px(this, -205f))
        else ValueAnimator.ofInt(rmOld, 0)
        anima.repeatCount = 0
        anima.duration = 200
        anima.addUpdateListener {
            params.rightMargin = it.animatedValue as Int
            findViewById<RelativeLayout>(R.id.rl_speech_tpsl).layoutParams = params
        }
        anima.start()
        findViewById<ImageView>(R.id.iv_arrow_speech_tpsl)
            .setImageResource(
                if (!open) R.drawable.icon_arrow_out_tpsl
                else R.drawable.icon_arrow_in_tpsl
            )
    }

    /**
     * Shows one row per step, using the newest result of each step, and lets the user pick steps
     * to re-record.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showPreviewResult() {
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.GONE
        val resultView = PreviewResultView(this)
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).bringToFront()
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).removeAllViews()
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).addView(resultView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.FILL_PARENT
        ))
        if (results.isEmpty()) {
            resultView.setEmptyResult()
        } else {
            val previewResults = ArrayList<PreviewResult>()
            // A step with no result gets a failing default with reason "其它". Its document-signing
            // fields are set only when the step shows a document and signing is on, and stay null
            // otherwise.
            results.forEach { stepIndex -> // 没有结果的步骤补一条默认结果，每个步骤取第一条结果展示。
                if (stepIndex.stepList.size == 0) {
                    stepItems.find { item -> item.stepID == stepIndex.stepID }?.let {
                        stepIndex.stepList.add(PreviewResult(it.stepID, it.stepName, 0, 0, true, false, "其它", if (it.docShow != null && isElectronicSignAvailable()) false else null, if (it.docShow != null && isElectronicSignAvailable()) it.docShow?.needSign else null, if (it.docShow != null && isElectronicSignAvailable()) "其它" else null))
                    }
                }
                previewResults.add(stepIndex.stepList[0])

            }
            resultView.setResult(previewResults)
        }
        // A non-empty selection keeps recording running: stepItems becomes the original steps
        // whose IDs were selected, in server order, and the loop restarts at index 0. An empty
        // selection goes to the stop dialog.
        resultView.setOnConfirmListener { selectedResults ->
            if (selectedResults.isNotEmpty()) { // 最终的调查项内容。
                stepItems = ArrayList(originSteps.filter { item -> selectedResults.any { result -> item.stepID == result.stepID } })
                currentStep = 0
                findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.VISIBLE
                startSteps()
            } else showStopRecordDialog()
            findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.GONE
        }
    }

    private fun showGeoInfoFailDialog() {
        if (finished) return
        if (getGeoInfoFailDialog?.isShowing == true) return
        // Built once and reused. "再次尝试" repeats handleLocation; "关闭" leaves the user on the hint
        // page.
        if (getGeoInfoFailDialog == null)
            getGeoInfoFailDialog = BaseSelectDialog.Builder()
                .setContext(this).setMessage("无位置信息，请再次尝试或者更换地点").setConfirmText("再次尝试").setCancelText("关闭")
                .setOnConfirmListener {
                    getGeoInfoFailDialog?.dismiss()
                    handleLocation()
                }
                .setOnCancelListener { getGeoInfoFailDialog?.dismiss() }.build()
        getGeoInfoFailDialog?.setCancelable(false)
        getGeoInfoFailDialog?.setCanceledOnTouchOutside(false)
        getGeoInfoFailDialog?.show()
    }

    /**
     * Confirming stops recording and sends the finish request. Cancelling returns self-read
     * sessions without signing to the last step's next button, and every other session to the
     * preview panel.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showStopRecordDialog() {
        if (finished) return
        if (stopRecordDialog?.isShowing == true) return
        if (stopRecordDialog == null)
            stopRecordDialog = BaseSelectDialog.Builder().setContext(this).setMessage("我已确认录制过程符合标准，是否结束录制？").setOnConfirmListener {
                stopRecordDialog!!.dismiss()
                stopRecording()
            }.setOnCancelListener {
                stopRecordDialog!!.dismiss()
                if (isSelfRead() && !isElectronicSignAvailable()) showNextStep(true)
                else {
                    findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.VISIBLE
                }
            }
                .build()
        stopRecordDialog?.setCancelable(false)
        stopRecordDialog?.setCanceledOnTouchOutside(false)
        stopRecordDialog?.show()
    }

    internal fun showNextStep(show: Boolean) {
        findViewById<TextView>(R.id.tv_next_step_tpsl).bringToFrontWithVisibility(show)
    }

    /**
     * The click listener is replaced only when onClick is given; a call that only hides keeps the
     * previous listener.
     */
    internal fun showElectronicNextStep(show: Boolean, onClick: View.OnClickListener? = null) {
        findViewById<TextView>(R.id.tv_electronic_next_step_tpsl).bringToFrontWithVisibility(show)
        findViewById<View>(R.id.ll_electronic_next_step_hint_tpsl).bringToFrontWithVisibility(show)
        findViewById<TextView>(R.id.tv_electronic_next_step_tpsl).apply {
            onClick?.let {
                setOnClickListener(
                    onClick
                )
            }
        }
    }

    /**
     * Brings the top bar and step counter above any overlay added after them.
     */
    private fun bringTop2Front(isShow: Boolean = true) {
        findViewById<LinearLayout>(R.id.ll_top_tpsl).bringToFrontWithVisibility(isShow)
        findViewById<TextView>(R.id.tv_step_num_tpsl).bringToFrontWithVisibility(isShow)
    }

    /**
     * True when read-aloud is off in the config or isSelfSpeech is set. In self-read mode no step
     * is spoken and every check type becomes NO_CHECK.
     */
    private fun isSelfRead() = !isBroadcast || isSelfSpeech

    private fun isElectronicSignAvailable() = electronicSignOn && electronicSign

    /**
     * Starts step currentStep. The past-end case opens the preview. Otherwise it shows the
     * counters and script, picks the check type, and either reads the script aloud (forced-reading
     * steps in read-aloud mode) or starts the task at once.
     */
    @SuppressLint("SetTextI18n")
    private fun startSteps() {
        if (finished) {
            return
        }

        if (currentStep == 0) {
            showSpeechLayout()
        }

        Log.d("record_activity", "currentStep = $currentStep")

        // 自动收起
        if (userOpen) {
            autoScroll()
            userOpen = false
        }

        // When endSteps moves past the last step, for example from 4 to 5 with five steps, the
        // preview opens and currentStep is clamped to 4, so later indexing stays valid.
        if (currentStep >= stepItems.size) {
            showPreviewResult()
            currentStep = stepItems.size-1
            return
        }

        val stepItem = stepItems[currentStep]
        findViewById<TextView>(R.id.tv_step_num_tpsl).text = "${currentStep+1}/${stepItems.size}"
        findViewById<TextView>(R.id.tv_speech_title_tpsl).text = "${stepItem.stepName} (${currentStep+1}/${stepItems.size})"
        findViewById<TextView>(R.id.tv_speech_content_tpsl).text = "${stepItem.talkContent}${stepItem.question}\n\n\n\n"

        // Only read-aloud, forced-reading steps allow dragging the panel or using the arrow.
        findViewById<ScrollTextureView>(R.id.sv_tpsl).setAllowScroll(if (isSelfRead()) false else stepItems[currentStep].isReadFlag)
        findViewById<ImageView>(R.id.iv_arrow_speech_tpsl).isClickable = if (isSelfRead()) false else stepItems[currentStep].isReadFlag
        // A forced-reading step without a document opens a collapsed panel automatically so the
        // script is visible while it is read.
        if (!isSelfRead() && stepItem.isReadFlag && stepItem.docShow == null && isHide) {
            smoothScroll(true)
            isHide = false
        }

        // Step times are seconds since recording started, taken from the chronometer.
        stepStartTime = recordedTime

        // a check type whose recognition is switched off falls back to 0
        currentCheckType = if(isSelfRead()){
            CHECKTYPE.NO_CHECK
        }else{
            when (stepItem.postCheck.size > 0) {
                true -> when (stepItem.postCheck[0].checkType) {
                    CHECKTYPE.FACE -> if (faceRecogOn) CHECKTYPE.FACE else CHECKTYPE.NO_CHECK
                    CHECKTYPE.SPEECH -> if (speechRecogOn) CHECKTYPE.SPEECH else CHECKTYPE.NO_CHECK
                    CHECKTYPE.TITLE -> if (titleRecogOn) CHECKTYPE.TITLE else CHECKTYPE.NO_CHECK
                    CHECKTYPE.ID -> if (idRecogOn) CHECKTYPE.ID else CHECKTYPE.NO_CHECK
                    CHECKTYPE.AUTO_JUMP -> CHECKTYPE.AUTO_JUMP
                    else ->CHECKTYPE.NO_CHECK
                }
                else -> CHECKTYPE.NO_CHECK
            }
        }

        Log.d("record_activity", "currentCheckType = $currentCheckType")

        // During reading the recorder's audio amplification is off; onCompleted turns it back on
        // after the last chunk.
        if (!isSelfRead() && stepItem.isReadFlag) {
            //强制朗读
            recordManager.setAudioAmplify(false)
            // talkTTS, when present, replaces talkContent for speech only; the screen still shows
            // talkContent. The question is appended in both cases.
            val talkContent = if (stepItem.talkTTS == null) {
                stepItem.talkContent + stepItem.question
            } else {
                stepItem.talkTTS!! + stepItem.question
            }
            speakArrays.clear()
            // Texts over 1000 characters are split by splitWithLength and empty pieces are
            // dropped. The first chunk is spoken here and onCompleted chains the rest.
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
                // A short text becomes a one-item queue, so onCompleted handles both cases the
                // same way.
                speakArrays.add(talkContent)
                setParam()
                speechSynthesizer?.startSpeaking(talkContent, this)
            }
        } else {
            startTask()
        }

    }

    /**
     * Ends the current step and starts the next. The end time must be written before currentStep
     * is incremented, because updateStepEndTime reads the step at currentStep.
     */
    private fun endSteps() {
        if (finished) {
            return
        }

        currentTask = null

        updateStepEndTime()
        currentStep++
        speechFinishTime = 0
        startSteps()
    }

    private fun startTask() {
        // A step with a document and signing enabled always goes to signing, whatever its check
        // type; a step without a check only shows the next button.
        if (isElectronicSignAvailable() && stepItems[currentStep].docShow != null) {
            startElectronicSign()
        } else {
            when (currentCheckType) {
                CHECKTYPE.NO_CHECK -> showNextStep(true)
                CHECKTYPE.FACE -> startFaceRecognition()
                CHECKTYPE.SPEECH -> startSpeechRecognition()
                CHECKTYPE.TITLE -> startTitleRecognition()
                CHECKTYPE.ID -> startIDRecognition()
                CHECKTYPE.AUTO_JUMP -> startAutoJumpTask()
            }
        }
    }

    private fun stopTask() {
        // Cleared before stop(), which may end the step at once and store the next step's task.
        currentTask.also { currentTask = null }?.stop()
    }

    /**
     * Opens the signing view for the current step. The counter text is 1-based, for example index
     * 2 of 7 gives "3/7", and the policy numbers are joined with ",".
     */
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
        electronicSignView?.setOnElectronicSignListener(this)
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(electronicSignView, RelativeLayout.LayoutParams(-1, -1))

        // The preview root is brought above the signing view so the shrunken camera window stays
        // visible on top of the document.
        findViewById<RelativeLayout>(R.id.rl_textureview_root_tpsl).bringToFront()

        // the preview is not shrunk again when the previous step already showed a document, unless signing
        val needShowOnTop = currentStep - 1 >= 0 && isSelfRead() && isElectronicSignAvailable() && stepItems[currentStep-1].docShow != null
        // needShowOnTop is true when a self-read signing session's previous step also showed a
        // document; onNext then left the preview small, so it is shrunk again only if the user was
        // signing.
        if (!needShowOnTop || isSigning) {
            if (isFrontCamera()) {
                findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).setReverse(true)
            }
            showTextureViewAnim()
        }
    }

    /**
     * Scales the preview root between full root size and a 213x123dp window. true shrinks it and
     * shows the record info; false restores it and hides the info. The watermarks are resized to
     * match.
     */
    private fun showTextureViewAnim(isCaptureAnim: Boolean = true) {
        val rootLayout = findViewById<RelativeLayout>(R.id.rl_root_tpsl)
        val textureViewRoot = findViewById<RelativeLayout>(R.id.rl_textureview_root_tpsl)
        if (isCaptureAnim) {
            findViewById<LinearLayout>(R.id.ll_record_info_tpsl).visibility = View.VISIBLE
            shrinkIndicator()
            textureViewRoot.setScaleAnim(rootLayout.width, DisplayUtils.dip2px(this, 213f), rootLayout.height, DisplayUtils.dip2px(this, 123f))
        } else {
            findViewById<LinearLayout>(R.id.ll_record_info_tpsl).visibility = View.GONE
            shrinkIndicator(false)
            textureViewRoot.setScaleAnim(DisplayUtils.dip2px(this, 213f), rootLayout.width, DisplayUtils.dip2px(this, 123f), rootLayout.height)
        }

    }

    private fun shrinkIndicator(shrink:Boolean = true) {

        // time indicator
        if (showTime) {
            // Sizes in dp, shrunk versus full: time text 6 vs 12, top margin 10 vs 58, left margin
            // 8 vs the letterbox margin plus 16.
            val screen = if (shrink) 6 else 12
            val top = if (shrink) 10 else 58
            val leftMargin = if (shrink) DisplayUtils.dip2px(this, 8f) else textureViewMargin + DisplayUtils.dip2px(this, 16f)
            val tvLocalTime = findViewById<TextView>(R.id.tv_local_time_tpsl)
            tvLocalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dip2px(this, screen.toFloat()).toFloat())
            tvLocalTime.layoutParams = (tvLocalTime.layoutParams as RelativeLayout.LayoutParams).apply {
                this.leftMargin = leftMargin
                this.topMargin = DisplayUtils.dip2px(this@RecordActivity, top.toFloat())
            }
        }

        // location indicator
        if (showLocation) {
            // Location sizes in dp, shrunk versus full: icon 8 vs 16, text 6 vs 12, bottom margin
            // 2 vs 4.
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

    /**
     * Called when an utterance ends. On success the spoken chunk is removed and the next one is
     * spoken; after the last chunk the speech end time is recorded, amplification is restored and
     * the step's task starts. On error the chunk stays queued and a retry/skip dialog appears.
     */
    override fun onCompleted(error: SpeechError?) {
        if (error == null) {
            speechErrorCode = -1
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
                // For checked steps the panel is locked: dragging and the arrow are disabled, and
                // an open panel is collapsed with its state remembered for the next step.
                if (currentCheckType != CHECKTYPE.NO_CHECK) {
                    findViewById<ScrollTextureView>(R.id.sv_tpsl).setAllowScroll(false)
                    autoScroll(true)
                    findViewById<ImageView>(R.id.iv_arrow_speech_tpsl).isClickable = false
                }
            }
        } else {
            speechErrorCode = error.errorCode
            showSpeechExceptionDialog()
        }
    }

    /**
     * The signing view's close request goes through the same exit warning as the back button.
     */
    override fun onClose() {
        showWarningDialog()
    }

    /**
     * After a QR scan the preview returns to full size so the code can be shown. With showNextStep
     * the fallback runnable is scheduled after 30 s, and the rescan button toggles the QR layout.
     */
    override fun onQRCodeScanned(bitmap: Bitmap, showNextStep: Boolean){
        showTextureViewAnim(false)
        bringTop2Front()
        if (showNextStep){
            handler.postDelayed(electronicNextStepRunnable, 30 * 1000L)
        }
        findViewById<ScrollTextureView>(R.id.sv_tpsl).setAllowScroll(false)
        findViewById<ImageView>(R.id.iv_qrcode_tpsl).setImageBitmap(bitmap)
        val rescanView = findViewById<TextView>(R.id.tv_qrcode_rescan_tpsl)
        rescanView.bringToFrontWithVisibility()
        rescanView.setOnClickListener {
            val qrCodeLayout = findViewById<LinearLayout>(R.id.ll_qr_code_tpsl)
            qrCodeLayout.bringToFrontWithVisibility(qrCodeLayout.visibility == View.GONE)
        }
    }

    /**
     * Signing completed: the pending 30 s runnable and the QR controls are removed, and the
     * preview shrinks again above the signing view.
     */
    override fun onSigned() {
        showElectronicNextStep(false)
        handler.removeCallbacks(electronicNextStepRunnable)
        findViewById<TextView>(R.id.tv_qrcode_rescan_tpsl).bringToFrontWithVisibility(false)
        findViewById<LinearLayout>(R.id.ll_qr_code_tpsl).bringToFrontWithVisibility(false)

        electronicSignView?.bringToFront()
        findViewById<RelativeLayout>(R.id.rl_textureview_root_tpsl).bringToFront()
        showTextureViewAnim()
    }

    /**
     * The signing step is done: the view is removed, the step is recorded with its signing
     * outcome, and the session moves on.
     */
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
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(electronicSignView)
        electronicSignView = null
        handler.removeCallbacks(electronicNextStepRunnable)
        // If the next step is also a document in a self-read signing session, the preview stays
        // small and mirrored so the next startElectronicSign can skip shrinking it again.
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
                stepID = stepItems[currentStep].stepID,
                stepName = stepItems[currentStep].stepName,
                timeStamp = stepStartTime,
                speechFinishTime = speechFinishTime,
                showPreviewResult = true,
                isPass = success,
                docSignResult = success,
                docSignNeed = needDocSign,
                docSignFailReason = failReason,
                docSignedList = signedDocs
            )
        )

        endSteps()
    }

    /**
     * Auto-jump steps are recorded as passed at once and end after 1 s on the main handler.
     */
    private fun startAutoJumpTask(){
        onRecognitionResult(
            PreviewResult(
                stepID = stepItems[currentStep].stepID,
                stepName = stepItems[currentStep].stepName,
                timeStamp = stepStartTime,
                speechFinishTime = speechFinishTime,
                showPreviewResult = true,
                isPass = true,
            )
        )
        handler.postDelayed(object : Runnable {
            override fun run() {
                endSteps()
            }
        }, 1000L)
    }

    /**
     * Starts speech recognition for the current step. After 5 s the next-step button appears so
     * the user can move on by hand, unless a successful recognition message cancels it first.
     */
    private fun startSpeechRecognition() {
        findViewById<TextView>(R.id.tv_speech_recog_result_tpsl).text = ""
        val currentItem = stepItems[currentStep]
        val task = SpeechRecognitionTask(this, currentItem, stepStartTime, speechFinishTime)
        currentTask = task
        handler.postDelayed(runnable, 5 * 1000L)
        // The WebSocket listener is created and registered only once; each later speech step just
        // sets a new param on it.
        if (listener == null){
            Log.d("websocket", "add listener")
            listener = object : SimpleListener(){
                override fun <T : Any?> onMessage(message: String?, data: T) {
                    Log.d("websocket", "recognition message = $message")
                    message?:return
                    // Messages are handled only while the listener's param is the current step, so
                    // late answers from an earlier step are dropped.
                    if (param is StepItem && param == stepItems[currentStep]){
                        try {
                            val response = Gson().fromJson<Response<SpeechRecogResponse>>(message, object : TypeToken<Response<SpeechRecogResponse>>() {}.type)
                            if (response?.isSuccess == true && response.data != null){
                                // Type 1 starts streaming audio to recognition. Type 2 carries a
                                // result, which is ignored once the task has already succeeded.
                                if (response.data?.type == 1){
                                    recordManager.startSpeechRecognition(false)
                                }else if (response.data?.type == 2){
                                    if (currentTask is SpeechRecognitionTask && (currentTask as SpeechRecognitionTask).recognitionSucc()){
                                        return
                                    }
                                    val voiceText = response.data?.result?.voiceText?:""
                                    // The recognised text is passed through
                                    // normalize2SpecLength(32) before it is displayed.
                                    val recognitionResult = voiceText.normalize2SpecLength(32)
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
                            Log.d("websocket", "websocket exception")
                        }
                    }
                }

                override fun onConnected() {
                    // On connect the current step's first postCheck entry supplies the answerer
                    // and the expected answer for the init message. A step without postCheck sends
                    // nothing.
                    if (param is StepItem && param == stepItems[currentStep]){
                        val stepItem = stepItems[currentStep]
                        if (stepItem.postCheck.isEmpty()){
                            return
                        }
                        val speechRecog = stepItem.postCheck[0].vaR!!
                        val answer = speechRecog.answerer
                        val answerer = Answerer(answer.role, answer.name, answer.gender, answer.birthday, answer.certiType, answer.certiCode)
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
        // The param is updated before the task starts, so connect and message callbacks match
        // against this step.
        listener!!.setParam(currentItem)

        task.callBack(this)
        task.start()
    }

    /**
     * Face, ID and title tasks all get this activity, the shared AI instance, the picture folder
     * and the camera facing.
     */
    private fun startFaceRecognition() {
        val task = FaceRecognitionTask(this, this, recordingAI, faceRecogInfo, storagePath, isFrontCamera())
        currentTask = task
        task.callBack(this)
        task.start()
    }

    private fun startIDRecognition() {
        val width = recordManager.imageWidth
        val height = recordManager.imageHeight
        // The ID frame is half the image height, 1.6 times as wide, centred horizontally and
        // starting a quarter down. For 1280x720: h = 360, w = 576, left = 352, top = 180, right =
        // 928, bottom = 540.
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

    private fun startTitleRecognition() {
        //取图像垂直居中、高度为四分之一的区域
        val imageWidth = recordManager.imageWidth
        val imageHeight = recordManager.imageHeight
        // For 1280x720: rectHeight = 180 and top = 270, giving the full-width rectangle (0, 270,
        // 1280, 450).
        val rectHeight = imageHeight / 4
        val top = (imageHeight - rectHeight) / 2
        val rect = Rect(0, top, 0 + imageWidth, rectHeight + top)
        val task = TitleRecognitionTask(this, this, recordingAI, stepItems[currentStep], rect, stepStartTime,
            speechFinishTime, storagePath, isFrontCamera())
        currentTask = task
        task.callBack(this)
        task.start()
    }

    /**
     * Called when a task ends without succeeding (for example after stopTask). Each check type
     * removes its overlay and ends the step; the call is ignored after exit.
     */
    override fun onTaskFinished() {
        if (finished) {
            return
        }
        when (currentCheckType) {
            CHECKTYPE.FACE -> {
                (faceRecognitionView.parent as ViewGroup).removeView(faceRecognitionView)
                endSteps()
            }
            CHECKTYPE.SPEECH -> {
                showNextStep(false)
                recordManager.stopSpeechRecognition()
                findViewById<RelativeLayout>(R.id.rl_speech_recognition_tpsl).visibility = View.GONE
                endSteps()
            }
            CHECKTYPE.TITLE -> {
                showNextStep(false)
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(titleRecognitionView)
                endSteps()
            }
            CHECKTYPE.ID -> {
                showNextStep(false)
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(idRecognitionView)
                endSteps()
            }
        }
    }

    /**
     * Shows the success overlay for 2 s, then removes it and ends the step. Speech also stops
     * streaming, and ID removes its mask at once.
     */
    override fun onRecognitionSucc() {
        //识别成功，结束当前步骤
        showNextStep(false)
        when (currentCheckType) {
            CHECKTYPE.SPEECH -> {
                recordManager.stopSpeechRecognition()
                findViewById<RelativeLayout>(R.id.rl_speech_recognition_tpsl).visibility = View.GONE
            }
            CHECKTYPE.ID -> {
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(idRecognitionView)
            }
        }
        val successView = SpeechRecognitionSuccView(this)
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(successView, MATCH_PARENT)
        handler.postDelayed(object : Runnable {
            override fun run() {
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(successView)
                endSteps()
            }
        }, 2 * 1000)
    }

    /**
     * Only ID recognition uses the count-down to offer the next-step button.
     */
    override fun onCountDown() {
        if (currentCheckType == CHECKTYPE.ID) {
            showNextStep(true)
        }
    }

    /**
     * Prepends the result to the StepIndex with the same stepID. Only the first match is updated,
     * and a result whose stepID is not in results is dropped.
     */
    override fun onRecognitionResult(result: PreviewResult) {
        //更新结果
        for (index in results) {
            if (index.stepID == result.stepID) {
                index.stepList.add(0, result)
                break
            }
        }
    }

    /**
     * Only the last reported face outcome is kept.
     */
    override fun onFaceRecognitionResult(success: Boolean, desc: String) {
        faceRecognitionSucc = if (success) "S" else "L"
        faceRecognitionDesc = desc
    }

    /**
     * Writes recordedTime as the end time of the newest result of the current step. Nothing is
     * written before recording, past the last step, or when no result exists for the step yet.
     */
    private fun updateStepEndTime() {
        if (currentStep < 0 || currentStep >= stepItems.size || results.isEmpty()) {
            return
        }
        val stepID = stepItems[currentStep].stepID
        for (index in results) {
            if (index.stepList.size > 0 && stepID == index.stepList[0].stepID) {
                index.stepList[0].stepEndTime = recordedTime
                break
            }
        }
    }

    /**
     * Adds the overlay for the check type that just started. Title shows the next button at once,
     * while ID waits for onCountDown.
     */
    @SuppressLint("SetTextI18n")
    override fun onTaskStart() {
        when (currentCheckType) {
            CHECKTYPE.FACE -> {
                faceRecognitionView = FaceRecognitionView(this).apply {
                    setHintText(StringUtils.generateInCameraHintTextWithEnter(faceRecogInfo.personsOnScreen))
                }
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(faceRecognitionView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                bringTop2Front()
            }
            CHECKTYPE.SPEECH -> {
                findViewById<RelativeLayout>(R.id.rl_speech_recognition_tpsl).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_speech_recognition_tpsl).bringToFront()
                val animationDrawable = findViewById<ImageView>(R.id.iv_recog_anim_tpsl).background as AnimationDrawable
                animationDrawable.start()

                findViewById<TextView>(R.id.tv_speech_text_tpsl).text = stepItems[currentStep].postCheck[0].screenTips
                bringTop2Front()
            }
            CHECKTYPE.TITLE -> {
                val screenTips = stepItems[currentStep].postCheck[0].screenTips
                titleRecognitionView = TitleMaskView(this, screenTips)
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(titleRecognitionView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

                showNextStep(true)
                bringTop2Front()
            }
            CHECKTYPE.ID -> {
                val screenTips = stepItems[currentStep].postCheck[0].screenTips
                idRecognitionView = IDMaskView(this, screenTips)

                findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(idRecognitionView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

                bringTop2Front()
            }
        }
    }

    /**
     * Camera ID 1 is treated as the front camera, which decides preview mirroring and is passed to
     * the tasks.
     */
    private fun isFrontCamera(): Boolean {
        return recordManager.cameraID == 1
    }

    /**
     * Requires Configs.aiParams to be set. Missing docShow or speechShow configs count as off;
     * with speech show off the whole session is self-read.
     */
    private fun setRecordParams() {
        speechRecogOn = Configs.aiParams!!.vaR.on
        faceRecogOn = Configs.aiParams!!.faceV.on
        idRecogOn = Configs.aiParams!!.idR.on
        titleRecogOn = Configs.aiParams!!.ptR.on
        electronicSignOn = docShowConfig?.on ?: false
        isBroadcast = speechShowConfig?.on ?: false
    }

    /**
     * The server time becomes recordStartTime, the base for the time watermark and the finish
     * notify. Removing the hint view also makes the receiver ignore later broadcasts.
     */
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
        // The first GeoLocation field is null here; createRecordResult copies each entry with true
        // in that place.
        geoLocations?.add(GeoLocation(null, geoInfoResponse.cityName, geoInfoResponse.location?.longitude, geoInfoResponse.location?.latitude))
        initSucc(serverTime)
    }

    /**
     * The next button is shown again so the user can retry init.
     */
    override fun initFail(message: String) {
        hideLoading()
        showMessage(message)
        showNextStep(true)
    }

    /**
     * Normal path: the video folder is saved under contNo in "file_path", the result JSON under
     * contNo in "preview_result", the pdf folder is deleted in the background, and the upload
     * screen opens. "bank_rectify" is stored as a bank record instead.
     */
    override fun recordFinishNotifySucc(contNo: String) {
        this.contNo = contNo
        recordFinishNotifySucc = true
        if (from == "bank_rectify") {
            handlerBankRecordData(contNo, contNo)
        } else {
            getSharedPreferences("file_path", MODE_PRIVATE).edit()
                .putString(contNo, dirPath)
                .apply()
            savePreviewResult(Gson().toJson(createRecordResult()))
            try {
                launchCommonPool {
                    FileUtils.delete("${getExternalFilesDir("")}/pdfFiles")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The face count for the video check is the number of persons on screen, but at least
            // 1: 0 persons gives 1, and 2 gives 2.
            val max = if (faceRecogInfo.personsOnScreen?.size ?: 0 > 0) {
                faceRecogInfo.personsOnScreen?.size ?: 0
            } else {
                1
            }
            startActivity(Intent(this@RecordActivity, UploadActivity::class.java).apply {
                putExtra("policy_num_list", StringUtils.policyNum2Str(policyNumList))
                putExtra("contNo", contNo)
                putExtra("record_time", notifyRequest.recordDateTime)
                putExtra("scan_date_time", scanDateTime)
                putExtra("dir_path", dirPath)
                putExtra("from", "record")
                putExtra("record_type", recordType)
                putExtra("check_video", Configs.videoCheckParams!!.on)
                putExtra("check_video_face_num", max)
                putExtra("applicant_name", appntName)
                putExtra("applicant_gender", appntGender)
            })
            finish()
        }
    }

    /**
     * The flag makes the next tap of the next-step button retry stopRequest.
     */
    override fun recordFinishNotifyFail(message: String) {
        showMessage(message)
        recordFinishNotifySucc = false
        showNextStep(true)
    }

    override fun trialFinishNotifySucc() {
        startActivity(Intent(this@RecordActivity, TrialActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
    }

    override fun trialFinishNotifyFail(message: String) {
        showMessage(message)
        recordFinishNotifySucc = false
        showNextStep(true)
    }

    /**
     * Only a recordable response goes on to fetch the steps; the identity check results are kept
     * for the final record.
     */
    override fun recordStartVerifySucc(response: RecordStartVerificationResponse) {
        if (response.recordable) {
            identityVerificationResult = response.identityChecks
            presenter.getRecordSteps(policyNumList)
        } else {
            findViewById<TextView>(R.id.tv_start_record_tpsl).setClickState(true)
            showMessage(response.reason ?: "进入录制失败")
        }
    }

    override fun recordStartVerifyFail(message: String) {
        findViewById<TextView>(R.id.tv_start_record_tpsl).setClickState(true)
        showMessage(message)
    }

    /**
     * Resets the session for a new attempt: one empty result list per step in server order, a copy
     * kept in originSteps, and the on-screen person count. It then initialises speech, and that
     * leads on to recording.
     */
    override fun getRecordStepsSucc(recordSteps: RecordSteps) {
        findViewById<TextView>(R.id.tv_start_record_tpsl).setClickState(true)
        recordingNo = recordSteps.recordingNo
        stepItems = recordSteps.steps
        originSteps = ArrayList<StepItem>().apply { addAll(recordSteps.steps) }
        faceRecogInfo = recordSteps.aiCheck
        onScreenPersons.clear()
        results.clear()
        onScreenPersons.add(faceRecogInfo.personsOnScreen.size)
        for (step in stepItems) {
            results.add(StepIndex(step.stepID, ArrayList<PreviewResult>()))
        }
        initTTs()
    }

    override fun getRecordStepsFail(message: String) {
        findViewById<TextView>(R.id.tv_start_record_tpsl).setClickState(true)
        showMessage(message)
    }

    /**
     * Builds the record that is saved for upload. Every attempt of every step becomes an
     * UploadPicture, newest first within each step, and signed documents are taken only from the
     * newest attempt of each step.
     */
    private fun createRecordResult(): RecordResult {

        val video = UploadVideo(
            contNo,
            recordStartTime,
            videoLength,
            videoName = "video",
            videoType = "mp4",
            storageType = "D",
            url = ""
        )
        val pictures = ArrayList<UploadIDPicture>()
        val stepDetails = ArrayList<ArrayList<UploadPicture>>()
        val selfRead = isSelfRead()
        // ID pictures are named by the MD5 of each certificate code; the role picks the "AIDPic"
        // or "IIDPic" type.
        idList?.forEach {
            pictures.add(
                UploadIDPicture(
                    StringUtils.decode2MD5(it.certiCode),
                    "jpg",
                    // role 2 is the applicant
                    if (it.role == ROLE.APPLICANT) "AIDPic" else "IIDPic"
                )
            )
        }
        for (result in results) {
            val stepPictures = ArrayList<UploadPicture>()
            for (r in result.stepList) {
                // Duration is end minus start in seconds, or 0 when no end time was written.
                // Example: start 30 and end 75 give 45.
                val duration =
                    if (r.stepEndTime == 0) 0 else r.stepEndTime - r.timeStamp
                stepPictures.add(
                    UploadPicture(
                        picName = null,
                        stepName = r.stepName,
                        picType = null,
                        pointId = r.stepID,
                        busiType = "ScreenShoot",
                        timeNode = duration,
                        pointAiCheck = if (r.showPreviewResult) {
                            // Pass/fail code and description are set only for results marked to
                            // show in the preview; self-read sessions also leave the check and
                            // talk-end times and the aiCheck block null.
                            if (r.isPass) "S" else "L"
                        } else {
                            null
                        },
                        pointAiCheckDesc = if (r.showPreviewResult) {
                            if (r.isPass) {
                                "通过"
                            } else {
                                r.failReason
                            }
                        } else {
                            null
                        },
                        pointStartTime = r.timeStamp,
                        pointEndTime = r.stepEndTime,
                        pointAiCheckTime = if (selfRead) null else r.speechFinishTime,
                        pointTalkEndTime = if (selfRead) null else r.speechFinishTime,
                        docSignResult = r.docSignResult,
                        docSignNeed = r.docSignNeed,
                        docSignFailReason = r.docSignFailReason

                    )
                )
            }
            stepDetails.add(stepPictures)
        }
        val aiCheck = if (selfRead){
            null
        } else {
            UploadAICheck(
                onScreenPersons,
                faceRecognitionSucc,
                faceRecognitionDesc
            )
        }
        val signedDocs = ArrayList<SignedDocs>()
        results.filter {
            it.stepList.size > 0 && it.stepList[0].docSignedList != null
        }.forEach {
            it.stepList[0].docSignedList?.forEach { doc ->
                signedDocs.add(doc)
            }
        }
        return RecordResult(
            source = Configs.source,
            contNo = contNo,
            comCode = Configs.comCode,
            riskTypes = "",
            scanDateTime = scanDateTime,
            video = video,
            aiCheck = aiCheck,
            pictures = null,
            idPictures = pictures,
            newPictures = stepDetails,
            zipUrl = "${getExternalFilesDir("")}/$contNo.zip",
            versionNum = "4.2.0",
            serialNum = "",
            eqInfor = "Android",
            identityChecks = identityVerificationResult,
            recordLocations = if (geoLocations == null) {
                null
            } else {
                ArrayList<GeoLocation>().apply {
                    geoLocations?.forEach {
                        add(GeoLocation(true, it.cityName, it.longitude, it.latitude))
                    }
                }
            },
            docs = if (signedDocs.isEmpty()) null else signedDocs,
            isSelfRead = selfRead,
            isElectronicSign = isElectronicSignAvailable()
        )
    }

    /**
     * 保存银行录制记录并跳转到银行录制列表
     */
    private fun handlerBankRecordData(tempContNo: String, contNo: String?) {
        // Both SharedPreferences entries are keyed by this.contNo, which both callers set
        // beforehand. tempContNo and contNo go into the BankRecord; bank creation passes null as
        // contNo.
        SPUtils.saveRecordDirPath(applicationContext, this.contNo, dirPath)
        val s = GsonUtils.toJson(createRecordResult())
        SPUtils.savePreviewResult(applicationContext, this.contNo, s)
        val record = BankRecord(
            tempContNo,
            contNo,
            appntName,
            productName,
            recordStartTime,
            bankCode,
            recordMode,
            from == "bank_rectify",
            applyOrPolicyCode
        )
        val bankRecord = SPUtils.getBankRecord(applicationContext)
        // The stored JSON list is read, the new record is put first, and the whole list is written
        // back.
        val list = GsonUtils.parseArray(bankRecord, BankRecord::class.java) ?: ArrayList()
        // 最新记录放在最前面
        list.add(0, record)
        SPUtils.saveBankRecord(applicationContext, GsonUtils.toJson(list))
        try {
            launchCommonPool {
                FileUtils.delete("${getExternalFilesDir("")}/pdfFiles")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A rectification is announced with the "bank_rectify_record_finish" EventBus string
        // before the bank list opens.
        if (from == "bank_rectify") {
            EventBus.getDefault().post("bank_rectify_record_finish")
        }
        startActivity(Intent(this, BankRecordActivity::class.java))
        finish()
    }

    private fun savePreviewResult(message: String?) {
        val sharedPreferences = getSharedPreferences("preview_result", Context.MODE_PRIVATE)
        // A null message is stored as an empty string under contNo.
        sharedPreferences.edit().putString(contNo, message ?: "").apply()
    }

    /**
     * Back never leaves directly; it always goes through the exit warning.
     */
    override fun onBackPressed() {
        // 显示警告弹窗
        showWarningDialog()
    }

    override fun onStop() {
        super.onStop()
        speechSynthesizer?.stopSpeaking()
    }

    /**
     * Coming back to the activity after it was stopped shows the interruption dialog, whose only
     * action is exit.
     */
    override fun onRestart() {
        super.onRestart()
        showBackHomeWarningDialog()
    }

    private fun showBackHomeWarningDialog() {
        if (finished) {
            // 已结束则不弹提示
            return
        }
        // 弹窗正在显示则不重复弹出
        if (backHomeWarningDialog?.isShowing == true) {
            return
        }
        if (backHomeWarningDialog == null) {
            backHomeWarningDialog = BackHomeWarningDialog.Builder()
                .setContext(this)
                .setMessage(resources.getString(R.string.video_interrupted_tpsl))
                .setOnConfirmListener {
                    backHomeWarningDialog!!.dismiss()
                    // 退出录制
                    exit()
                }.build()
        }
        backHomeWarningDialog?.setCanceledOnTouchOutside(false)
        backHomeWarningDialog?.setCancelable(false)
        backHomeWarningDialog?.show()
    }

    /**
     * Shown when RecordManager posts MESSAGE.VIDEO_EXCEPTION to the handler; confirming exits and
     * discards the video.
     */
    private fun showExceptionDialog() {
        if (finished) {
            // 已结束则不弹提示
            return
        }
        // 弹窗正在显示则不重复弹出
        if (exceptionDialog?.isShowing == true) {
            return
        }
        if (exceptionDialog == null) {
            exceptionDialog = BackHomeWarningDialog.Builder()
                .setContext(this)
                .setMessage(resources.getString(R.string.video_exception_tpsl))
                .setOnConfirmListener {
                    exceptionDialog!!.dismiss()
                    // 退出录制
                    exit()
                }.build()
        }
        exceptionDialog?.setCanceledOnTouchOutside(false)
        exceptionDialog?.setCancelable(false)
        exceptionDialog?.show()
    }

    /**
     * 语音播报异常提示弹窗
     */
    private fun showSpeechExceptionDialog() {
        // Built once. "重试" re-applies the parameters and replays speakArrays[0], the chunk that
        // failed; "跳过" records the step as failed and moves on.
        if (finished) {
            // 已结束则不弹提示
            return
        }
        // 弹窗正在显示则不重复弹出
        if (speechExceptionDialog?.isShowing == true) {
            return
        }
        if (speechExceptionDialog == null) {
            val builder = BaseSelectDialog.Builder().setContext(this)
                .setMessage("[${speechErrorCode}]语音播报失败，是否重试？")
                .setConfirmText("重试")
                .setCancelText("跳过")
                .setOnCancelListener {
                    speechExceptionDialog!!.dismiss()
                    // 跳过该步骤
                    skipStep()
                }.setOnConfirmListener {
                    speechExceptionDialog!!.dismiss()
                    // 重试播放
                    setParam()
                    speechSynthesizer?.startSpeaking(speakArrays[0], this)
                }
            speechExceptionDialog = builder.build()
        }
        speechExceptionDialog?.setCancelable(false)
        speechExceptionDialog?.setCanceledOnTouchOutside(false)
        speechExceptionDialog?.show()
    }

    /**
     * Records the current step as failed with reason "语音播报失败"; the signing fields are set only for
     * document steps with signing on. It then ends the step.
     */
    private fun skipStep() {
        val stepName = stepItems[currentStep].stepName
        val stepID = stepItems[currentStep].stepID
        onRecognitionResult(
            PreviewResult(
                stepID,
                stepName,
                stepStartTime,
                speechFinishTime,
                true,
                false,
                "语音播报失败",
                if (stepItems[currentStep].docShow == null || !isElectronicSignAvailable()) null else false,
                if (stepItems[currentStep].docShow == null || !isElectronicSignAvailable()) null else stepItems[currentStep].docShow!!.needSign,
                if (stepItems[currentStep].docShow == null || !isElectronicSignAvailable()) null else "语音播报失败"
            )
        )
        endSteps()
    }

    /**
     * 动态注册广播
     */
    private fun registerBroadcastReceiver() {
        // Registered once from onCreate. The raw action strings are the same values the receiver
        // compares against its constants.
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED")// 电量改变
        intentFilter.addAction("android.intent.action.HEADSET_PLUG")
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED")
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION")
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(mReceiver, intentFilter)
    }

    /**
     * 解除注册广播
     */
    private fun unRegisterBroadcastReceiver() {
        unregisterReceiver(mReceiver)
    }

    /**
     * Releases RecordManager, the synthesizer, every pending handler callback (including delayed
     * endSteps calls), the WebSocket and the receiver.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onDestroy() {
        super.onDestroy()
        recordManager.close()
        speechSynthesizer?.stopSpeaking()
        speechSynthesizer?.destroy()
        speechSynthesizer = null
        handler.removeCallbacksAndMessages(null)
        WSManager.instance.destroy()
        unRegisterBroadcastReceiver()
    }

    override fun getOrientation(): Int {
        return 0
    }

    /**
     * Of the synthesizer callbacks, only onCompleted drives the step flow; these are left empty.
     */
    override fun onSpeakBegin() {

    }

    override fun onBufferProgress(percent: Int, beginPos: Int, endPos: Int, info: String?) {

    }

    override fun onSpeakPaused() {

    }

    override fun onSpeakResumed() {

    }

    override fun onSpeakProgress(percent: Int, beginPos: Int, endPos: Int) {

    }

    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {

    }

}
