package com.evletix.life.tpsl_sdk.rtc

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.util.Log
import android.widget.TextView

import androidx.annotation.RequiresApi

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.message.ControlMessageBody
import com.evletix.life.tpsl_sdk.rtc.message.MessageManager
import com.evletix.life.tpsl_sdk.rtc.model.entity.MemberEntity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDef
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.record.MeetingRecordManager
import com.evletix.life.tpsl_sdk.rtc.record.SpeechRecognitionRunnable
import com.evletix.life.tpsl_sdk.rtc.ui.MeetingMemberLayout
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.service.WSManager
import com.evletix.life.tpsl_sdk.service.model.IdentityVerificationItem
import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartResponse
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageResponse
import com.tencent.trtc.TRTCCloudDef

/**
 * Meeting screen, fixed to landscape. It receives the room, audio-frame, signing, download and
 * AI-task callbacks and reflects them in the member strip and the start-record button.
 */
class MeetingActivity : BaseMVPActivity<IMeetingView,IMeetingPresenter>(), IMeetingView, TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener, OnDownloadListener, AITask.CallBack {
    /**
     * Remote users who arrive once memberList already holds this many entries are ignored
     * entirely.
     */
    private var roomMaxUserNum :Int = 8
    var roomId:Int = -1
    private lateinit var userId:String
    private var identityCheckResult:ArrayList<IdentityVerificationItem>? = null
    private var identityCheckSucc:Boolean = false
    var trtcMeeting: TRTCMeeting? = null
    private lateinit var mainHandler: Handler
    /**
     * memberList and memberMap are expected to hold the same members. The list size drives the
     * start button and the cap, and the map supplies each member's video view.
     */
    private var memberList :ArrayList<MemberEntity> = arrayListOf()
    private var memberMap: HashMap<String, MemberEntity> = hashMapOf()
    var remoteSignView:RemoteSignView? = null
    private lateinit var policyNumList:ArrayList<String>
    private var showLocation:Boolean = false
    private val verifyIdentityCheckRunnable = object : Runnable {
        var repeatCount = 0
        override fun run() {

        }
    }
    private var customerSlide:Boolean = false
    private var isTinyWindow:Boolean = false
    private var isRecording:Boolean = false
    private var recordedTime = 0

    /**
     * 音视频准备就绪后才处理采集到的音频帧
     */
    @Volatile
    private var videoPrepared = false
    /**
     * 当前文档演示权限用户userId
     */
    private lateinit var currentSlideUserId:String

    override fun submitCustomerSlideMessageSucc(response: SubmitMessageResponse, userId: String) {
        currentSlideUserId = userId
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).showTransferAuthorityIndicator(true,currentSlideUserId)
        // Re-enabled on both success and failure so the member item does not stay unclickable
        // after a request.
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).setClickable(userId,true)
        if(userId == this.userId){//目前做成 单一，文档滑动权限切换时，只会有一个用户拥有权限
            remoteSignView?.disAllowCustomerSlide()
        }else{
            remoteSignView?.allowCustomerSlide()
        }
    }

    override fun submitCustomerSlideMessageFail(message: String, userId: String) {
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).setClickable(userId,true)//设置点击状态
        showMessage(message)
    }

    override fun verifyRecordStartSucc(response: MeetingVerifyRecordStartResponse) {
        identityCheckResult = response.identityChecks
        presenter.getRecordSteps(policyNumList)
    }

    override fun verifyRecordStartFail(message: String) {
        // Re-enabled so the user can retry starting the recording.
        setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl),true)
        showMessage(message)
    }

    override fun verifyIdentityCheckSucc(result: ArrayList<IdentityVerificationItem>?) {
        // Identity is verified, but recording still needs at least one other member in the room.
        // The polling runnable is removed so the check stops repeating.
        setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl),memberList.size > 1)
        identityCheckSucc = true
        identityCheckResult = result
        mainHandler.removeCallbacks(verifyIdentityCheckRunnable)
    }

    override fun verifyIdentityCheckFail(message: String) {

    }

    override fun onError(code: Int, message: String?) {
        Log.d("meeting_activity", "onError code = $code, message = $message")
    }

    override fun onRoomDestroy(roomId: String?) {
        Log.d("meeting_activity", "onRoomDestroy")
    }

    override fun onUserVideoAvailable(userId: String?, available: Boolean) {

    }

    override fun onUserAudioAvailable(userId: String?, available: Boolean) {

    }

    override fun onUserVolumeUpdate(userId: String?, volume: Int) {
        userId?.let {
            Log.d("onUserVolumeUpdate","userId = $userId, volume = $volume")
            findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).updateVolumeIndicator(userId,volume)
        }

    }

    override fun onUserEnterRoom(userId: String?) {
        userId?.let {
            // Over the cap the user is not added, not rendered and no control message is sent.
            if(memberList.size>=roomMaxUserNum){
                return@onUserEnterRoom
            }
            if(showLocation){
                presenter.getUserGeo(roomId)
            }
            Log.d("meeting_activity", "onUserEnterRoom userId = $userId")
            // The delete icon is hidden while recording. currentSlideUserId is read only when
            // customerSlide is true, thanks to short-circuiting.
            addMember(userId, isSelf = false, showDeleteIcon = !isRecording,showAuthorityIcon = customerSlide && userId == currentSlideUserId && isTinyWindow)
            // Must follow addMember, which puts the user into memberMap; otherwise a null view is
            // passed.
            trtcMeeting?.startRemoteView(userId, memberMap[userId]?.meetingVideoView, null)
            // Same rule as on leave: more than one member and a passed identity check.
            setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), memberList.size > 1 && identityCheckSucc)
            val controlMessageBody = ControlMessageBody(5,inviteeUserId = userId)
            presenter.submitFinishMessage(MessageManager.instance.createMessageRequest(controlMessageBody,"control"))
        }
    }

    override fun onUserLeaveRoom(userId: String?) {
        userId?.let {
            Log.d("meeting_activity", "onUserLeaveRoom userId = $userId")
            // When removeMember returns false, nothing else changes and no leave message is sent.
            if(!removeMember(userId)){
                return@onUserLeaveRoom
            }
            setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), memberList.size > 1 && identityCheckSucc)
            remoteSignView?.stopQueryDocProgress()
            val controlMessageBody = ControlMessageBody(4,inviteeUserId = userId)
            presenter.submitFinishMessage(MessageManager.instance.createMessageRequest(controlMessageBody,"control"))
        }
    }

    override fun onScreenCaptureStarted() {

    }

    override fun onScreenCapturePaused() {

    }

    override fun onScreenCaptureResumed() {

    }

    override fun onScreenCaptureStopped(reason: Int) {

    }

    override fun onNetworkQuality(localQuality: TRTCCloudDef.TRTCQuality?, remoteQuality: MutableList<TRTCCloudDef.TRTCQuality>?) {

    }

    override fun onRecvRoomCustomMsg(cmd: String?, message: String?, userInfo: TRTCMeetingDef.UserInfo?) {

    }

    override fun onRecvRoomTextMsg(message: String?, userInfo: TRTCMeetingDef.UserInfo?) {

    }

    override fun onBackPressed() {
        // 禁止通过返回键退出
        showWarningDialog()
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back to the screen during a recording brings up a warning.
        if(isRecording){
            showBackHomeWarningDialog()
        }
    }

    override fun onMusicPlayStart(id: Int, errCode: Int) {

    }

    override fun onMusicPlayProgress(id: Int, progress: Long, target: Long) {
    }

    override fun onLocalProcessedAudioFrame(trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?) {

    }

    /**
     * Volatile because the audio-frame callbacks read it, as they read videoPrepared.
     */
    @Volatile
    private var startSpeechRecognition = false
    private var speechRecognitionRunnable: SpeechRecognitionRunnable? = null
    override fun onCapturedRawAudioFrame(trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?) {
        // Mic and mixed-playback frames reach speech recognition only when both flags are set.
        // Mixed-all frames go to the recorder as soon as videoPrepared is set.
        if(trtcAudioFrame!=null && videoPrepared && startSpeechRecognition){
            speechRecognitionRunnable?.addMicAudioData(trtcAudioFrame.data)
        }
    }

    override fun onMixedPlayAudioFrame(trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?) {
        if(trtcAudioFrame!=null && videoPrepared && startSpeechRecognition){
            speechRecognitionRunnable?.addMediaAudioData(trtcAudioFrame.data)
        }
    }

    override fun onMixedAllAudioFrame(trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?) {
        if(trtcAudioFrame!=null && videoPrepared){
            MeetingRecordManager.instance.addMixedAudioData(trtcAudioFrame.data)
        }
    }

    override fun onRemoteUserAudioFrame(
        trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?,
        userId: String?
    ) {

    }

    private lateinit var audioUrls:ArrayList<String>
    private var speechFinishTime = 0
    private var musicId = 0
    /**
     * audioUrls acts as a queue whose head is the clip that just finished. It must be non-empty
     * here, or removeAt(0) throws. Once the last clip ends, the current recordedTime is saved and
     * the task starts. Otherwise the next URL is downloaded.
     */
    override fun onMusicPlayComplete(id: Int, errCode: Int) {
        musicId++
        audioUrls.removeAt(0)
        if(audioUrls.isEmpty()){
            speechFinishTime = recordedTime
            startTask()
        }else{
            downloadAudio(audioUrls[0])
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onDestroy() {
        // The delegate is cleared first so no callbacks reach this activity during teardown.
        trtcMeeting?.setDelegate(null)
        trtcMeeting?.stopCameraPreview()
        trtcMeeting?.stopMicrophone()
        trtcMeeting?.stopPlayMusic(musicId)
        trtcMeeting = null;
        TRTCMeeting.destroySharedInstance()
        // Drops pending runnables, including the identity-check one, so none run after destroy.
        mainHandler.removeCallbacksAndMessages(null)
        MeetingRecordManager.instance.stopRecording()
        speechRecognitionRunnable?.exit()
        WSManager.instance.destroy()
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // so registerBroadcastReceiver must have run before this.
        unRegisterBroadcastReceiver()
        super.onDestroy()
    }

    private var mReceiver = object : BroadcastReceiver() {
        var isPhoneCall = true
        var isNetDisConnected = false

        override fun onReceive(context: Context?, intent: Intent) {
            // A null action becomes the text "null", which matches no branch below.
            val action: String = intent.action.toString()
            if(action.isEmpty()){
                return
            }
            when(action){
                Intent.ACTION_HEADSET_PLUG -> {
                    if(intent.hasExtra("state")){
                        // Counts as unplugged only when state is 0; a missing extra yields -1 and
                        // is ignored.
                        if(intent.getIntExtra("state",-1) == 0){
                            //耳机拔出
                            showMessage("没有耳机，存在本地网络录音失败的可能")
                        }
                    }
                }
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1)
                    if(state == BluetoothProfile.STATE_DISCONNECTED){
                        //蓝牙耳机断开
                        showMessage("没有耳机，存在本地网络录音失败的可能")
                    }
                }
                "android.media.VOLUME_CHANGED_ACTION" -> {
                    // A missing extra defaults to 0 and is treated like a volume drop.
                    val volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE",0)
                    if(volume == 0){
                        // The warning fires once per drop to zero. isPhoneCall re-arms only after
                        // a non-zero volume arrives.
                        if(isPhoneCall){
                            showMessage("请勿在转账过程中接听通话")
                            isPhoneCall = false
                        }
                    }else{
                        isPhoneCall = true
                    }
                }
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetworkInfo = connectivityManager.getActiveNetworkInfo()
                    val isDisconnect = activeNetworkInfo == null || !activeNetworkInfo.isAvailable
                    // Only changes are reported. Since isNetDisConnected starts false, a first
                    // broadcast saying the network is up shows nothing.
                    if(isNetDisConnected != isDisconnect){
                        isNetDisConnected = isDisconnect
                        if(isNetDisConnected){
                            showMessage("已断网，在已下载资料前，可正常使用APP，下载资料过程中，APP可能无响应")
                        }else{
                            showMessage("已恢复网络")
                        }
                    }
                }
            }
        }
    }

    private fun registerBroadcastReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction("android.media.VOLUME_CHANGED_ACTION")
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(mReceiver, filter);
    }

    private fun unRegisterBroadcastReceiver(){
        unregisterReceiver(mReceiver)
    }

    override fun onDownloadStart() {}

    override fun onDownloadProgress(progress: Int) {}

    override fun onCountDown() {}

    override fun onFaceRecognitionResult(success: Boolean, desc: String) {}

    override fun getOrientation() = SCREEN_ORIENTATION_LANDSCAPE

    companion object {
        /**
         * Shared by every MeetingActivity instance in the process.
         */
        var msgId: Int = 0
    }

}
