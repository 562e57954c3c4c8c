package com.evletix.life.tpsl_sdk.rtc

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Handler
import android.text.TextUtils
import android.widget.RelativeLayout
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.dialog.BackHomeWarningDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView
import com.evletix.life.tpsl_sdk.record.ui.TrialHintView
import com.evletix.life.tpsl_sdk.record.websocket.SimpleListener
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.model.entity.MemberEntity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.record.SpeechRecognitionRunnable
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.rtc.ui.SpeechRecognitionView
import com.evletix.life.tpsl_sdk.service.model.AICheck
import com.evletix.life.tpsl_sdk.service.model.DocShowConfig
import com.evletix.life.tpsl_sdk.service.model.ForceReadConfig
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.IdentityVerificationItem
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.SpeechShowConfig
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.Configs

/**
 * 双录界面
 */
class MeetingActivity : BaseMVPActivity<IMeetingView, IMeetingPresenter>(), IMeetingView,
    TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener, OnDownloadListener,
    AITask.CallBack {
    companion object{
        const val SPEECH_MARGIN_RIGHT = -227f
        /**
         * This lives in the companion object, so one counter is shared by every instance in the
         * process and is not reset when the activity is recreated.
         */
        var msgId = 0
    }

    /**
     * Reschedules itself every 2 seconds for as long as it runs, so polling continues until the
     * runnable is removed from mainHandler. mainHandler must be assigned before this is first
     * posted, or the lateinit access throws.
     */
    private val verifyIdentityCheckRunnable = object : Runnable {
        override fun run() {
            //校验一次身份核验结果
            presenter.verifyIdentityCheck(roomId)
            //计时器开启
            mainHandler.postDelayed(this, 2000) // 每2秒执行一次
        }
    }

    /**
     * Same self-rescheduling pattern, every 200 ms. It keeps submitting until removed from
     * mainHandler.
     */
    private val submitSpeechRecogRunnable = object : Runnable {
        override fun run() {
            //提交一次语音识别数据
            submitSpeechRecogMessage()
            //再发一次任务
            mainHandler.postDelayed(this, 200) // 每200毫秒执行一次
        }
    }

    private var audioUrls: ArrayList<String>? = null;
    private var dirPath: String? = null;

    private var audioPath: String? = null;

    /**
     * Volatile guarantees other threads see writes to this flag. It does not make a check-then-set
     * sequence atomic.
     */
    @Volatile
    private var videoPrepared = false

    @Volatile
    private var startSpeechRecognition = false

    private var videoLength = 0;

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException. The same
     * applies to the other lateinit fields.
     */
    private lateinit var currentSlideUserId: String
    private var faceRecogInfo: AICheck? = null

    private  var isBroadcast = true

    private var voiceText: String? = null
    internal var trtcMeeting: TRTCMeeting? = null

    /**
     * Both nextStepRunnable and electronicNextStepRunnable call showNextStep(true), but they are
     * distinct instances. Handler.removeCallbacks matches by identity, so cancelling one leaves
     * the other scheduled.
     */
    private val nextStepRunnable: Runnable = object : Runnable {
        override fun run() {
            showNextStep(true)
        }
    }
    private lateinit var mainHandler: Handler

    private var remoteSignView: RemoteSignView? = null
    private var speechRecognitionView: SpeechRecognitionView? = null
    private var trialHintView: TrialHintView? = null
    private var preRecordHintView:PreRecordHintView? = null
    private var isTinyWindow = false
    private var messageType = "talk"
    /**
     * Read from Configs once, when the activity is constructed. Later changes to the agent info
     * are not picked up.
     */
    private val organCode = Configs.agentInfo.orgCode
    private var recordingNo: String? = null
    private val results = arrayListOf<StepIndex>()
    private var geoLocations: ArrayList<GeoLocation>? = null
    private lateinit var kickoutUserId: String

    private val REQUEST_CODE = 256
    private var projectionManager: MediaProjectionManager? = null
    private lateinit var stepItems: ArrayList<StepItem>
    private lateinit var originSteps: ArrayList<StepItem>
    internal var roomId = 0
    private var contNo: String? = null
    private var userId: String? = null

    var isSelfSpeech = false
    private var audioDownloadFailDialog: BaseSelectDialog? = null
    private var speechRecogSucc: Boolean? = null
    private var notifyRequest: RecordNotifyRequest? = null
    private var recordFinishNotifySucc = true

    private var docShowConfig: DocShowConfig? = null
    private var idList: java.util.ArrayList<RoleEntity>? = null
    private var currentStep = -1

    private var isRecording = false
    private var from = "default"
    private var identityCheckSucc = false
    private var identityCheckResult: ArrayList<IdentityVerificationItem>? = null
    private var recordMode: String? = null
    private var currentCheckType = -1
    private lateinit var policyNumList: ArrayList<String>
    private var musicId = 0
    private var isHide = true
    private var customerSlide = false

    private var memberList: ArrayList<MemberEntity> = ArrayList<MemberEntity>()
    private var memberMap = HashMap<String, MemberEntity>()

    private var getLocalGeoFailDialog : BaseSelectDialog? = null
    private var getRemoteGeoFailDialog : BaseSelectDialog? = null
    private var exceptionDialog : BackHomeWarningDialog? = null
    private var backHomeWarningDialog : BackHomeWarningDialog? = null
    private var appntName: String? = null
    private var appntGender = 0
    private var appntBirthDay: String? = null
    private var roomMaxUserNum = 0
    private var appntAge = 0
    private var scanDateTime : String? = null

    private var recordedTime = 0
    private var isSigning = false

    private var showTime = false

    private var messageExceptionDialog: BaseSelectDialog? = null
    private var kickoutDialog : BaseSelectDialog? = null
    private var warningDialog : BaseSelectDialog? = null
    private var inviteRecordDialog : BaseSelectDialog? = null
    private var stopRecordDialog : BaseSelectDialog? = null
    private var speechShowConfig: SpeechShowConfig? = null
    private var forceReadConfig: ForceReadConfig? = null
    private var finished = false
    private var showLocation = false

    private var stepStartTime = 0
    private var speechFinishTime = 0
    private var currentTask: AITask? = null
    private var speechRecognitionRunnable: SpeechRecognitionRunnable? = null
    internal var speechSpeed = 1
    private lateinit var recordStartTime: String
    private var messageBody: Any? = null
    private lateinit var recordType: String
    private val electronicNextStepRunnable = Runnable { showNextStep(true) }
    private var pageFrom = "default"
    private var websocketListener : SimpleListener? = null
    private var trialGide = true

    // 监听电量、耳机、蓝牙、音量和网络变化，刷新录制前检测提示
    private var mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // TextUtils.isEmpty(null) is true, so past this check the intent is non-null, and the
            // later intent!! cannot throw.
            if (TextUtils.isEmpty(action)) {
                return
            }
            if (TextUtils.equals(action, Intent.ACTION_BATTERY_CHANGED)) {
                // Refresh only while the pre-record hint view is attached to the root layout.
                // indexOfChild returns -1 when the view is null or detached, so broadcasts
                // arriving at other times are dropped.
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckBattery()
                }
            } else if(TextUtils.equals(action, AudioManager.ACTION_HEADSET_PLUG)) {
                // 0 means unplugged and 1 means plugged. The -999 default covers a missing extra
                // and matches neither branch, so the hint is left as it is.
                val status = intent!!.getIntExtra("state", -999)
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    if (status == 0) {
                        preRecordHintView?.wiredHeadsetConnectChange(false)
                    } else if (status == 1) {
                        preRecordHintView?.wiredHeadsetConnectChange(true)
                    }
                }

            }else if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                val state = intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, -999)
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    // Only adapter shutdown is reported here. Turning the adapter on does not mark
                    // a headset connected; that waits for the headset connection event below.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        preRecordHintView?.bluetoothHeadsetConnectChange(false)
                    }
                }
            }else if (TextUtils.equals(action, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
            {
                val state = intent!!.getIntExtra(BluetoothProfile.EXTRA_STATE, -999)
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    // Connecting and disconnecting states fall through both branches, so the hint
                    // only changes on a settled state.
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        preRecordHintView?.bluetoothHeadsetConnectChange(true)
                    }else if (state == BluetoothHeadset.STATE_DISCONNECTED)
                    {
                        preRecordHintView?.bluetoothHeadsetConnectChange(false)
                    }
                }
            }else if (TextUtils.equals(action, "android.media.VOLUME_CHANGED_ACTION"))
            {
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckVolume()
                }
            }else if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION))
            {
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckNetwork()
                }
            }
        }
    }

}
