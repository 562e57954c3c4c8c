package com.evletix.life.tpsl_sdk.record

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler

import androidx.annotation.RequiresApi
import androidx.lifecycle.LifecycleOwner

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.record.BankRecordActivity
import com.evletix.life.tpsl_sdk.bank.service.model.BankRecord
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.BackHomeWarningDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.record.camera.RecordManager
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.service.WSManager
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.GsonUtils
import com.evletix.life.tpsl_sdk.utils.SPUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener

import org.greenrobot.eventbus.EventBus

class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(), IRecordView, IMediaData, LifecycleOwner,
    AITask.CallBack, ElectronicSignView.OnElectronicSignListener, SynthesizerListener {

    private lateinit var applyOrPolicyCode: String
    private lateinit var appntName: String
    private var backHomeWarningDialog: BackHomeWarningDialog? = null
    private lateinit var bankCode: String
    private lateinit var contNo: String
    private lateinit var dirPath: String
    private var exceptionDialog: BackHomeWarningDialog? = null
    private var finished: Boolean = false
    private lateinit var handler: Handler
    private lateinit var productName: String
    private lateinit var recordMode: String
    private lateinit var recordStartTime: String
    private var speechExceptionDialog: BaseSelectDialog? = null
    private var speechFinishTime: Int = 0
    private var speechSynthesizer: SpeechSynthesizer? = null
    private lateinit var stepItems: ArrayList<StepItem>
    private var stepStartTime: Int = 0
    private var recordManager = RecordManager.instance
    private var currentStep = -1
    private var speakArrays = ArrayList<String>()
    private var from = "default"
    private var speechErrorCode = 0
    private var mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    /**
     * 保存银行录制记录并跳转到银行录制列表
     */
    private fun handlerBankRecordData(tempContNo: String, contNo: String) {
        // These two saves are keyed by the field this.contNo, while the BankRecord below gets the
        // contNo parameter, which shadows the field.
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
        // A missing or unparsable stored list falls back to an empty one, so the first record
        // still gets saved.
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
        // Only a rectify flow posts this event, so that flow's listeners can react when the record
        // is done.
        if (from == "bank_rectify") {
            EventBus.getDefault().post("bank_rectify_record_finish")
        }
        startActivity(Intent(this, BankRecordActivity::class.java))
        // Finishing after starting the list means back from the list does not return to a
        // completed recording.
        finish()
    }

    private fun savePreviewResult(message: String?) {
        val sharedPreferences = getSharedPreferences("preview_result", Context.MODE_PRIVATE)
        // A null message is stored as an empty string, so a later read cannot tell "no result"
        // apart from an empty one.
        sharedPreferences.edit().putString(contNo, message ?: "").apply()
    }

    override fun onBackPressed() {
        // 显示警告弹窗
        showWarningDialog()
    }

    override fun onStop() {
        super.onStop()
        speechSynthesizer?.stopSpeaking()
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back after onStop means the recording was interrupted, so the user is asked to
        // leave.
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
        // Each dialog is built once and reused; the isShowing check above keeps it from stacking.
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
        // Not cancelable, so the confirm button, which exits, is the only way to close it.
        backHomeWarningDialog?.setCanceledOnTouchOutside(false)
        backHomeWarningDialog?.setCancelable(false)
        backHomeWarningDialog?.show()
    }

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
        if (finished) {
            // 已结束则不弹提示
            return
        }
        // 弹窗正在显示则不重复弹出
        if (speechExceptionDialog?.isShowing == true) {
            return
        }
        if (speechExceptionDialog == null) {
            // The error code is put into the message only on the first build; later shows reuse
            // that text.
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
                    // A retry replays only the first queued text; an empty speakArrays would throw
                    // here.
                    speechSynthesizer?.startSpeaking(speakArrays[0], this)
                }
            speechExceptionDialog = builder.build()
        }
        speechExceptionDialog?.setCancelable(false)
        speechExceptionDialog?.setCanceledOnTouchOutside(false)
        speechExceptionDialog?.show()
    }

    private fun skipStep() {
        // currentStep starts at -1, so this is only valid once a step has begun; at -1 the list
        // lookup throws.
        val stepName = stepItems[currentStep].stepName
        val stepID = stepItems[currentStep].stepID
        // The skipped step is reported with its start time and speech finish time. The three sign
        // fields are null when the step has no docShow or electronic sign is unavailable.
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
        // Recording moves on right after the failed step is reported.
        endSteps()
    }

    /**
     * 动态注册广播
     */
    private fun registerBroadcastReceiver() {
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
        // unregisterReceiver throws if mReceiver was never registered, so registration must happen
        // before onDestroy can run.
        unregisterReceiver(mReceiver)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onDestroy() {
        super.onDestroy()
        recordManager.close()
        speechSynthesizer?.stopSpeaking()
        speechSynthesizer?.destroy()
        // Clearing the reference turns the later speechSynthesizer?. calls into no-ops once it is
        // destroyed.
        speechSynthesizer = null
        // Passing null removes every pending callback and message, so no posted task runs after
        // destroy.
        handler.removeCallbacksAndMessages(null)
        WSManager.instance.destroy()
        unRegisterBroadcastReceiver()
    }
    override fun getOrientation(): Int {
        return 0
    }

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

    override fun onEvent(eventType: Int, arg1: Int, arg2: Int, p3: Bundle?) {

    }

}
