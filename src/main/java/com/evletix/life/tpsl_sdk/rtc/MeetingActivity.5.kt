package com.evletix.life.tpsl_sdk.rtc

import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.RequiresApi
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.BackHomeWarningDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.message.ControlMessageBody
import com.evletix.life.tpsl_sdk.rtc.message.MessageManager
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.service.model.ShareRoomRequest
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.StringUtils

class MeetingActivity :
    BaseMVPActivity<IMeetingView, IMeetingPresenter>(), IMeetingView,
    TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener, OnDownloadListener,
    AITask.CallBack {

    /**
     * Defaults to broadcast mode, so isSelfRead starts out depending only on isSelfSpeech.
     */
    private var isBroadcast = true
    // The local side reads the script itself when not broadcasting or when it is the speaker
    private val isSelfRead: Boolean
        get() = !isBroadcast || isSelfSpeech
    internal var isSelfSpeech = false
    internal var roomId: Int = 0
    private var stopRecordDialog: BaseSelectDialog? = null
    private var inviteRecordDialog: BaseSelectDialog? = null
    private var messageExceptionDialog: BaseSelectDialog? = null
    private var audioDownloadFailDialog: BaseSelectDialog? = null
    private var backHomeWarningDialog: BackHomeWarningDialog? = null
    private var kickoutDialog: BaseSelectDialog? = null
    private var exceptionDialog: BackHomeWarningDialog? = null
    private var finished: Boolean = false

    companion object {
        /**
         * Shared by every MeetingActivity instance, not reset per activity.
         */
        var msgId: Int = 0
    }

    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private fun showStopRecordDialog() {

        // Once finished is set, none of these dialogs is built or shown.
        if (finished) {
            return
        }

        // A second call while the dialog is visible does nothing, so dialogs never stack.
        if (stopRecordDialog != null && stopRecordDialog!!.isShowing) {
            return
        }

        // Each dialog is built once and reused, so its listeners are those from the first build.
        if (stopRecordDialog == null) {
            stopRecordDialog = BaseSelectDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage("我已确认录制过程符合标准，是否结束录制？")
                .setOnConfirmListener {
                    stopRecordDialog!!.dismiss()
                    stopRecording()
                }
                .setOnCancelListener {
                    stopRecordDialog!!.dismiss()
                    findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.VISIBLE
                }
                .build()
        }

        // Back key and outside taps cannot dismiss it, so one of the two button actions always
        // runs.
        if (stopRecordDialog != null) stopRecordDialog!!.setCancelable(false)
        if (stopRecordDialog != null) stopRecordDialog!!.setCanceledOnTouchOutside(false)
        if (stopRecordDialog != null) stopRecordDialog!!.show()
    }

    private fun showInviteRecordDialog() {

        if (finished) {
            return
        }

        if (inviteRecordDialog != null && inviteRecordDialog!!.isShowing) {
            return
        }

        if (inviteRecordDialog == null) {
            inviteRecordDialog = BaseSelectDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage("确定要前往微信邀请远程录制吗？")
                .setOnCancelListener {
                    inviteRecordDialog!!.dismiss()
                }
                .setOnConfirmListener {
                    inviteRecordDialog!!.dismiss()
                    // policyNumList, recordType and roomId are read when confirm is tapped, not
                    // when the dialog is built.
                    presenter.shareRoom(
                        ShareRoomRequest(
                            StringUtils.policyNum2Str(policyNumList),
                            recordType,
                            roomId,
                            Configs.source
                        )
                    )
                }
                .build()
        }

        if (inviteRecordDialog != null) inviteRecordDialog!!.setCancelable(false)
        if (inviteRecordDialog != null) inviteRecordDialog!!.setCanceledOnTouchOutside(false)
        if (inviteRecordDialog != null) inviteRecordDialog!!.show()
    }

    private fun showMessageExceptionDialog() {

        if (finished) {
            return
        }

        if (messageExceptionDialog != null && messageExceptionDialog!!.isShowing) {
            return
        }

        if (messageExceptionDialog == null) {
            messageExceptionDialog = BaseSelectDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage("消息推送失败，是否跳过该环节？")
                .setConfirmText("跳过")
                .setCancelText("重试")
                .setOnCancelListener {
                    // Dismissed before retrying, so a repeated failure finds it not showing and
                    // can show it again.
                    messageExceptionDialog!!.dismiss()
                    submitMessage()
                }
                .setOnConfirmListener {
                    messageExceptionDialog!!.dismiss()
                    skipStep()
                }
                .build()
        }

        if (messageExceptionDialog != null) messageExceptionDialog!!.setCancelable(false)
        if (messageExceptionDialog != null) messageExceptionDialog!!.setCanceledOnTouchOutside(false)
        if (messageExceptionDialog != null) messageExceptionDialog!!.show()
    }

    private fun showAudioDownloadFailDialog(url: String) {

        if (finished) {
            return
        }

        if (audioDownloadFailDialog != null && audioDownloadFailDialog!!.isShowing) {
            return
        }

        if (audioDownloadFailDialog == null) {
            audioDownloadFailDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("语音播放失败，是否跳过该环节？")
                .setConfirmText("跳过")
                .setCancelText("重试")
                .setOnCancelListener {
                    // Dismissed first so a failed retry can show this dialog again.
                    audioDownloadFailDialog!!.dismiss()
                    downloadAudio(url)
                }
                .setOnConfirmListener {
                    audioDownloadFailDialog!!.dismiss()
                    skipStep()
                }
                .build()
        }

        if (audioDownloadFailDialog != null) audioDownloadFailDialog!!.setCancelable(false)
        if (audioDownloadFailDialog != null) audioDownloadFailDialog!!.setCanceledOnTouchOutside(
            false
        )
        if (audioDownloadFailDialog != null) audioDownloadFailDialog!!.show()
    }

    private fun showKickoutDialog() {

        if (finished) {
            return
        }

        if (kickoutDialog != null && kickoutDialog!!.isShowing) {
            return
        }

        if (kickoutDialog == null) {
            kickoutDialog = BaseSelectDialog.Builder()
                .setContext(this@MeetingActivity)
                .setConfirmText("确定")
                .setCancelText("取消")
                .setMessage("请您确认是否踢除该用户?")
                .setOnCancelListener {
                    kickoutDialog!!.dismiss()
                }
                .setOnConfirmListener {
                    kickoutDialog!!.dismiss()
                    // kickoutUserId is read when confirm is tapped, so it is both the target of
                    // the control message and the user passed alongside it.
                    presenter.submitKickMessage(
                        MessageManager.instance.createMessageRequest(
                            ControlMessageBody(1),
                            "control",
                            kickoutUserId
                        ),
                        kickoutUserId
                    )
                }
                .build()
        }

        if (kickoutDialog != null) kickoutDialog!!.setCancelable(false)
        if (kickoutDialog != null) kickoutDialog!!.setCanceledOnTouchOutside(false)
        if (kickoutDialog != null) kickoutDialog!!.show()
    }

    private fun showBackHomeWarningDialog() {

        if (finished) {
            return
        }

        if (backHomeWarningDialog != null && backHomeWarningDialog!!.isShowing) {
            return
        }

        if (backHomeWarningDialog == null) {
            // Has only a confirm action, so leaving the meeting through exit() is the only way out
            // of it.
            backHomeWarningDialog = BackHomeWarningDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage(resources.getString(R.string.video_interrupted_tpsl))
                .setOnConfirmListener {
                    backHomeWarningDialog!!.dismiss()
                    exit()
                }
                .build()
        }

        if (backHomeWarningDialog != null) backHomeWarningDialog!!.setCanceledOnTouchOutside(false)
        if (backHomeWarningDialog != null) backHomeWarningDialog!!.setCancelable(false)
        if (backHomeWarningDialog != null) backHomeWarningDialog!!.show()
    }

    private fun showExceptionDialog() {

        if (finished) {
            return
        }

        if (exceptionDialog != null && exceptionDialog!!.isShowing) {
            return
        }

        if (exceptionDialog == null) {
            // Built like the back-home warning dialog: its only action is exit().
            exceptionDialog = BackHomeWarningDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage(resources.getString(R.string.video_exception_tpsl))
                .setOnConfirmListener {
                    exceptionDialog!!.dismiss()
                    exit()
                }
                .build()
        }

        if (exceptionDialog != null) exceptionDialog!!.setCanceledOnTouchOutside(false)
        if (exceptionDialog != null) exceptionDialog!!.setCancelable(false)
        if (exceptionDialog != null) exceptionDialog!!.show()
    }

}
