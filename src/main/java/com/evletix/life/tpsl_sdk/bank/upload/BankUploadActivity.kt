/*
 * Shows a recorded video for one stored bank record, looks up its policy, and drives the upload of
 * that recording through the presenter and a shared UploadManager. onCreate loads the recording
 * directory and preview result from SPUtils, and a successful policy query unlocks the start
 * button. Confirming the upload runs record-finish notify when no contract number exists yet, then
 * upload notify; its response builds a COS service and an UploadTask registered under contNo.
 * Listener callbacks then update the progress panel, and success or re-record clears the stored
 * record and local files. The screen state lives in contNo, uploadding, uploadProgress and the
 * mutated recordResult.
 */
package com.evletix.life.tpsl_sdk.bank.upload

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.record.BankRecordActivity
import com.evletix.life.tpsl_sdk.bank.service.model.BankRecord
import com.evletix.life.tpsl_sdk.bank.service.model.QueryPolicyResponse
import com.evletix.life.tpsl_sdk.bank.upload.contract.BankUploadPresenter
import com.evletix.life.tpsl_sdk.bank.upload.contract.IBankUploadPresenter
import com.evletix.life.tpsl_sdk.bank.upload.contract.IBankUploadView
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.BackHomeWarningDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.dialog.WarningDialog
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.RecordResult
import com.evletix.life.tpsl_sdk.service.model.UploadInfoRequest
import com.evletix.life.tpsl_sdk.service.model.UploadInfoResponse
import com.evletix.life.tpsl_sdk.service.model.UploadNotifyRequest
import com.evletix.life.tpsl_sdk.upload.service.CredentialProvider
import com.evletix.life.tpsl_sdk.upload.service.OnUploadListener
import com.evletix.life.tpsl_sdk.upload.service.UploadManager
import com.evletix.life.tpsl_sdk.upload.service.UploadModel
import com.evletix.life.tpsl_sdk.upload.service.UploadTask
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.GsonUtils
import com.evletix.life.tpsl_sdk.utils.MappingUtils
import com.evletix.life.tpsl_sdk.utils.SPUtils
import com.evletix.life.tpsl_sdk.utils.VideoUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import com.evletix.life.tpsl_sdk.utils.withContextUI
import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.transfer.TransferState

import java.io.File

import kotlinx.coroutines.Job

/**
 * Serves as the presenter's view and as listener of the UploadTask it submits; the upload
 * callbacks wrap their view work in runOnUiThread so they can be delivered from any thread.
 */
class BankUploadActivity : BaseMVPActivity<IBankUploadView, IBankUploadPresenter>(),
    IBankUploadView, OnUploadListener {

    /**
     * Parent job only of the coroutine launched by the start-upload check; onDestroy cancels it,
     * so a pending file check stops with the screen.
     */
    private val job = Job()
    /**
     * Set in onCreate from the "bank_record" extra; its tempContNo is the key both for SPUtils
     * lookups and for finding this entry in the stored record list.
     */
    private lateinit var bankRecord: BankRecord
    /**
     * Parsed preview result; null counts as a missing recording. Before upload its contNo, video
     * number, zipUrl and serialNum are overwritten.
     */
    private var recordResult: RecordResult? = null
    /**
     * True when dirPath is empty, the preview result is missing, or initVideoPlayer finds no mp4;
     * together with isQuerySucc it gates the start button.
     */
    private var isVideoNotFound = false
    /**
     * Set true by every progress callback and false on success or failure; onBackPressed reads it
     * to decide whether leaving needs confirmation.
     */
    private var uploadding = false
    /**
     * Last successful policy query; its busiNum feeds the record-finish request, which falls back
     * to an empty string if no query succeeded.
     */
    private var qpRespone: QueryPolicyResponse? = null
    private var isQuerySucc = false
    private var videoNotFoundDialog: WarningDialog? = null
    private var recordDialog: BaseSelectDialog? = null
    private var uploadDialog: WarningDialog? = null
    private var errorDialog: BackHomeWarningDialog? = null
    private var exitConfirmDialog: BaseSelectDialog? = null
    private lateinit var dirPath: String
    /**
     * Key of the upload task in UploadManager and base name of the zip; empty until taken from the
     * record or from recordFinishNotifySucc.
     */
    private var contNo: String = ""
    private var applyOrPolicyCode: String? = null
    /**
     * Last percentage shown; the progress panel's click handler ignores taps once it reaches 99.
     */
    private var uploadProgress = 0

    /**
     * Order matters: the record, dirPath and preview result must be loaded before initWidget,
     * which reads dirPath and may set isVideoNotFound while setting up the player and button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_bank_upload_tpsl)
        bankRecord = intent.getParcelableExtra("bank_record")
        contNo = bankRecord.contNo ?: ""
        applyOrPolicyCode = bankRecord.applyOrPolicyCode
        // A missing path becomes an empty string, which the next check treats as no recording.
        dirPath = SPUtils.getRecordDirPath(applicationContext, bankRecord.tempContNo) ?: ""
        val previewResult = SPUtils.getPreviewResult(applicationContext, bankRecord.tempContNo)
        recordResult = GsonUtils.parseObject(previewResult, RecordResult::class.java)
        // Example: a stored path with no preview result still marks the video as missing and leads
        // to the not-found dialog instead of a query.
        isVideoNotFound = (dirPath == "" || recordResult == null)
        initWidget()
        if (isVideoNotFound) {
            showVideoNotFoundDialog()
        } else {
            // A record that already carries a code locks the policy field to it and queries at
            // once; otherwise the field stays editable for a manual query.
            if (!TextUtils.isEmpty(applyOrPolicyCode)) {
                prohibitPolicyQuery(applyOrPolicyCode!!)
                presenter.queryPolicy(applyOrPolicyCode!!, bankRecord.bankCode)
            }
        }
    }

    /**
     * Releases every Jzvd player so playback stops when the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        Jzvd.releaseAllVideos()
    }

    /**
     * Only detaches this screen as listener of the task stored under contNo; cancelling the upload
     * happens only through the exit confirmation dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        val uploadTask = UploadManager.instance.getUploadTask(contNo)
        uploadTask?.setUploadListener(null)
        job.cancel()
        Jzvd.releaseAllVideos()
    }

    /**
     * While uploading, leaving must be confirmed, because confirming also cancels the task;
     * otherwise it goes straight back to the record list.
     */
    override fun onBackPressed() {
        if (uploadding) {
            showExitConfirmDialog()
        } else {
            toBankRecordList()
        }
    }

    override fun createPresenter(): IBankUploadPresenter = BankUploadPresenter(this)

    /**
     * Maps byte counts to a percentage, e.g. complete 512 of target 2048 gives 25 and the label
     * "(25%)". A value of 100 is shown as 99 until onUploadSuccess replaces the panel.
     */
    override fun onUploadProgress(complete: Long, target: Long) {
        uploadding = true
        runOnUiThread {
            val rlProgress = findViewById<RelativeLayout>(R.id.rl_progress_tpsl)
            // Reveals the progress panel if it is still hidden when a progress event arrives.
            if (rlProgress.visibility == View.GONE) {
                showProgress(true)
            }
            val progress = (complete * 100 / target).toInt()
            findViewById<ProgressBar>(R.id.pb_upload_tpsl).progress = progress
            uploadProgress = progress
            if (progress == 100) {
                findViewById<TextView>(R.id.tv_upload_progress_tpsl).text = "上传中(99%)"
            } else {
                findViewById<TextView>(R.id.tv_upload_progress_tpsl).text = "上传中($progress%)"
            }
            Log.d("upload_service", "uploadTask progress: $progress")
        }
    }

    /**
     * Hides the progress and bottom bars, shows the success view and drops the task from
     * UploadManager, then on a background pool removes the stored record entry, the video and the
     * related files, using contNo and dirPath as they stand.
     */
    override fun onUploadSuccess() {
        uploadding = false
        runOnUiThread {
            Log.d("upload_service", "uploadTask success")
            hideExitConfirmDialog()
            findViewById<LinearLayout>(R.id.ll_bottom_tpsl).showVisibility(false)
            findViewById<RelativeLayout>(R.id.rl_progress_tpsl).showVisibility(false)
            findViewById<LinearLayout>(R.id.ll_upload_success).showVisibility()
            UploadManager.instance.remove(contNo)
            launchCommonPool {
                deleteBankRecord()
                deleteVideo()
                deleteFile()
            }
        }
    }

    /**
     * Shows the error dialog and returns to the bottom bar with re-record kept visible, and
     * re-enables the start button so the user can try again.
     */
    override fun onUploadFail(message: String?) {
        uploadding = false
        runOnUiThread {
            Log.d("upload_service", "uploadTask fail: $message")
            hideExitConfirmDialog()
            showErrorDialog()
            showProgress(false, true)
            findViewById<TextView>(R.id.tv_start_upload_tpsl).setClickState(true)
        }
    }

    /**
     * Runs after the server accepts a re-record: local video, files and stored entry are removed
     * before returning to the list.
     */
    override fun reRecordNotifySucc() {
        deleteVideo()
        deleteFile()
        deleteBankRecord()
        toBankRecordList()
    }

    override fun reRecordNotifyFail(message: String) {
        showMessage(message)
    }

    /**
     * Records success and the code used, then recomputes the start button, which still stays
     * disabled if the video is missing. Absent response fields are shown as "--".
     */
    override fun queryPolicySucc(respone: QueryPolicyResponse, applyOrPolicyCode: String) {
        isQuerySucc = true
        qpRespone = respone
        this.applyOrPolicyCode = applyOrPolicyCode
        updateUploadBtnState()
        findViewById<TextView>(R.id.tv_holder_name).text = respone.appntName ?: "--"
        findViewById<TextView>(R.id.tv_certi).text = MappingUtils.mapCertiType2String(respone.appntCertiType)
        findViewById<TextView>(R.id.tv_certi_no).text = respone.appntCertiCode ?: "--"
        findViewById<TextView>(R.id.tv_product_name).text = respone.productName ?: "--"
        findViewById<TextView>(R.id.tv_bank).text = respone.bankName ?: "--"
        findViewById<TextView>(R.id.tv_sale_name).text = respone.bankEmpName ?: "--"
    }

    override fun queryPolicyFail(message: String) {
        showMessage(message)
    }

    /**
     * Reached from the presenter or directly from the upload dialog when contNo is already known.
     * It writes contNo and the code into the in-memory record, the stored list and the preview
     * result, locks the query field, then asks for upload info.
     */
    override fun recordFinishNotifySucc(contNo: String) {
        this.contNo = contNo
        bankRecord.contNo = contNo
        bankRecord.applyOrPolicyCode = applyOrPolicyCode
        updateBankRecord(contNo, applyOrPolicyCode)
        recordResult?.contNo = contNo
        recordResult?.video?.videoNo = contNo
        prohibitPolicyQuery(applyOrPolicyCode)
        uploadNotify()
    }

    /**
     * Clears the loading indicator so the user can retry the upload.
     */
    override fun recordFinishNotifyFail(message: String) {
        hideLoading()
        showMessage(message)
    }

    /**
     * Switches to the progress panel at 0 of 100 and detaches the player from the local file. It
     * then builds the COS service from the returned credentials and registers an UploadTask with
     * this screen as listener under contNo.
     */
    override fun uploadNotifySucc(uploadInfo: UploadInfoResponse) {
        showProgress(true)
        findViewById<TextView>(R.id.tv_upload_progress_tpsl).text = "上传中(0%)"
        findViewById<ProgressBar>(R.id.pb_upload_tpsl).max = 100
        findViewById<ProgressBar>(R.id.pb_upload_tpsl).progress = 0
        findViewById<JzvdStd>(R.id.video_view_tpsl).setUp(null, "")
        //开始上传视频
        val cosXmlService = initCosService(uploadInfo)
        // At this point zipUrl holds the local zip path written by uploadNotify; it is captured
        // for the UploadModel before being replaced with the remote path.
        val zipUrl = recordResult?.zipUrl ?: ""
        recordResult?.zipUrl = uploadInfo.path
        recordResult?.serialNum = uploadInfo.serialNum
        val uploadModel = UploadModel(uploadInfo.bucket, uploadInfo.path, zipUrl)
        val uploadTask = UploadTask(cosXmlService, uploadModel, recordResult!!)
        uploadTask.setUploadListener(this)
        UploadManager.instance.submit(contNo, uploadTask)
    }

    override fun uploadNotifyFail(message: String) {
        showMessage(message)
    }

    /**
     * Builds an HTTPS COS client for the returned region, authorised by the temporary id, key,
     * session token and validity window from the upload info response.
     */
    private fun initCosService(uploadInfo: UploadInfoResponse): CosXmlService {
        val config = CosXmlServiceConfig.Builder()
            .setRegion(uploadInfo.region)
            .isHttps(true)
            .builder()
        val credentialProvider = CredentialProvider(
            uploadInfo.tmpSecretId,
            uploadInfo.tmpSecretKey,
            uploadInfo.sessionToken,
            uploadInfo.startTime,
            uploadInfo.expiredTime
        )
        return CosXmlService(applicationContext, config, credentialProvider)
    }

    /**
     * Wires the toolbar, player, query, start, re-record and progress-panel handlers, then sets
     * the start button from the current flags.
     */
    private fun initWidget() {
        initToolbar()
        // A directory without an mp4 also counts as a missing video, even when onCreate found a
        // path.
        if (!initVideoPlayer()) isVideoNotFound = true
        //查询保单
        findViewById<TextView>(R.id.tv_query).setOnClickListener {
            // Only an empty field is rejected locally; any other text goes to the presenter query
            // with the record's bank code.
            val policyNo = findViewById<EditText>(R.id.et_policy_number).text.toString()
            if (TextUtils.isEmpty(policyNo)) {
                showMessage("请输入完整15位投保单号或者保单号")
                return@setOnClickListener
            }
            presenter.queryPolicy(policyNo, bankRecord.bankCode)
        }
        //开始上传
        findViewById<TextView>(R.id.tv_start_upload_tpsl).setOnClickListener {
            // Checks the fixed video.mp4 off the main thread: FileUtils.checkFileLegal with the
            // given size argument must pass and the reported duration must exceed 10000. Only then
            // does the confirmation dialog open, otherwise the abnormal-video message is shown.
            val filePath = "$dirPath/video.mp4"
            launchCommonPool(job) {
                val fileLegal = FileUtils.checkFileLegal(filePath, 2097152L)
                val durationLegal = VideoUtils.getVideoDuration(filePath) > 10000L
                withContextUI {
                    if (fileLegal && durationLegal) {
                        showUploadDialog()
                    } else {
                        val errorMsg = resources.getString(R.string.video_abnormal_tpsl)
                        showMessage(errorMsg)
                    }
                }
            }
        }
        //重录
        findViewById<TextView>(R.id.tv_re_record_tpsl).apply {
            setOnClickListener {
                showRecordDialog()
            }
            // Re-record is available from the start, unlike the start button.
            setClickState(true)
        }
        //点击进度
        findViewById<RelativeLayout>(R.id.rl_progress_tpsl).setOnClickListener {
            if (uploadProgress >= 99) return@setOnClickListener
            val uploadTask = UploadManager.instance.getUploadTask(contNo)
            when (uploadTask?.getUploadStatus()) {
                TransferState.IN_PROGRESS -> {
                    // The label switches to paused only when pause() reports true.
                    if (uploadTask?.pause() == true) {
                        //暂停上传
                        findViewById<TextView>(R.id.tv_upload_progress_tpsl).text = "已暂停($uploadProgress%)"
                        Log.d("upload_service", "uploadTask paused")
                    }
                }
                TransferState.PAUSED -> {
                    findViewById<TextView>(R.id.tv_upload_progress_tpsl).text = "上传中($uploadProgress%)"
                    uploadTask?.resume()
                    Log.d("upload_service", "uploadTask resumed")
                }
                else -> {
                }
            }
        }
        // isQuerySucc is still false here, so the start button begins disabled until a query
        // succeeds.
        updateUploadBtnState()
    }

    private fun initToolbar() {
        findViewById<ImageView>(R.id.iv_back_tpsl).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tv_title_tpsl).apply {
            visibility = View.VISIBLE
            text = "上传"
        }
    }

    /**
     * Returns false when the directory is missing or holds no file whose name contains ".mp4";
     * otherwise it loads the first such file from listFiles into the player and returns true.
     */
    private fun initVideoPlayer(): Boolean {
        val dir = File(dirPath)
        if (!dir.exists()) return false
        val files = dir.listFiles()
        var videoPath: String? = null
        for (file in files) {
            val fileName = file.name
            if (fileName.contains(".mp4")) {
                videoPath = file.absolutePath
                break
            }
        }
        if (videoPath == null) return false
        findViewById<JzvdStd>(R.id.video_view_tpsl).setUp(videoPath, "", 0)
        var thumbnailUri: Uri? = null
        for (file in files) {
            val fileName = file.name
            if (fileName.contains("thumbnail")) {
                thumbnailUri = Uri.fromFile(file)
                break
            }
        }
        // With no file named like a thumbnail, a frame is taken from the video on the common pool
        // and set on the main thread.
        if (thumbnailUri == null) {
            launchUI {
                val videoThumbnail = withContextCommonPool { VideoUtils.getVideoThumbnail(videoPath!!) }
                findViewById<JzvdStd>(R.id.video_view_tpsl).thumbImageView.setImageBitmap(videoThumbnail)
            }
        } else {
            findViewById<JzvdStd>(R.id.video_view_tpsl).thumbImageView.setImageURI(thumbnailUri)
        }
        return true
    }

    /**
     * Both the visual click state and isEnabled follow the same rule: a video was found and a
     * policy query succeeded.
     */
    private fun updateUploadBtnState() {
        findViewById<TextView>(R.id.tv_start_upload_tpsl).setClickState(!isVideoNotFound && isQuerySucc)
        findViewById<TextView>(R.id.tv_start_upload_tpsl).isEnabled = !isVideoNotFound && isQuerySucc
    }

    /**
     * Hides the query button, makes the field read-only without hint or cursor, and fills it with
     * the given code.
     */
    private fun prohibitPolicyQuery(applyOrPolicyCode: String?) {
        findViewById<TextView>(R.id.tv_query).visibility = View.INVISIBLE
        findViewById<EditText>(R.id.et_policy_number).isEnabled = false
        findViewById<EditText>(R.id.et_policy_number).isCursorVisible = false
        findViewById<EditText>(R.id.et_policy_number).hint = ""
        findViewById<EditText>(R.id.et_policy_number).setText(applyOrPolicyCode)
    }

    /**
     * Switches between the progress panel and the bottom buttons. Every call in this class leaves
     * showReRecord true, so the re-record button is never hidden by them.
     */
    private fun showProgress(show: Boolean = false, showReRecord: Boolean = true) {
        if (show) {
            findViewById<LinearLayout>(R.id.ll_bottom_tpsl).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl_progress_tpsl).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_bottom_tpsl).visibility = View.VISIBLE
            if (!showReRecord) {
                findViewById<TextView>(R.id.tv_re_record_tpsl).visibility = View.GONE
            }
            findViewById<RelativeLayout>(R.id.rl_progress_tpsl).visibility = View.GONE
        }
    }

    /**
     * Like the other dialog helpers, it builds the dialog once, reuses it, and skips showing while
     * finishing or already visible.
     */
    private fun showVideoNotFoundDialog() {
        if (isFinishing) return
        if (videoNotFoundDialog?.isShowing == true) return
        if (videoNotFoundDialog == null) {
            videoNotFoundDialog = WarningDialog.Builder()
                .setContext(this)
                .setWarningText("未发现录制的视频")
                .setQuestionText("是否重录?")
                .setIsConfirmSelected(false)
                .setOnConfirmListener {
                    videoNotFoundDialog!!.dismiss()
                    reRecord()
                }
                .setOnCancelListener {
                    videoNotFoundDialog!!.dismiss()
                }.build()
        }
        videoNotFoundDialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(true)
            show()
        }
    }

    private fun showRecordDialog() {
        if (isFinishing) return
        if (recordDialog?.isShowing == true) return
        if (recordDialog == null) {
            recordDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("重录将删除之前录制的视频,是否重录?")
                .setOnConfirmListener {
                    recordDialog!!.dismiss()
                    reRecord()
                }
                .setOnCancelListener {
                    recordDialog!!.dismiss()
                }.build()
        }
        recordDialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    /**
     * Confirming picks the path to upload info: a rectify record goes straight to uploadNotify, a
     * record without contNo first sends record-finish notify to obtain one, and one with contNo
     * reuses recordFinishNotifySucc.
     */
    private fun showUploadDialog() {
        if (isFinishing) return
        if (uploadDialog?.isShowing == true) return
        if (uploadDialog == null) {
            uploadDialog = WarningDialog.Builder()
                .setContext(this)
                .setWarningText("上传后视频将不可回看")
                .setQuestionText("是否上传视频?")
                .setIsConfirmSelected(true)
                .setOnConfirmListener {
                    uploadDialog!!.dismiss()
                    if (bankRecord.isRectify) {
                        uploadNotify()
                    } else {
                        if (TextUtils.isEmpty(contNo)) {
                            sendRecordFinishNotify()
                        } else {
                            recordFinishNotifySucc(contNo)
                        }
                    }
                }.setOnCancelListener {
                    uploadDialog!!.dismiss()
                }.build()
        }
        uploadDialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(true)
            show()
        }
    }

    private fun showErrorDialog() {
        if (isFinishing) return
        if (errorDialog?.isShowing == true) return
        if (errorDialog == null) {
            errorDialog = BackHomeWarningDialog.Builder()
                .setContext(this)
                .setConfirmText("确定")
                .setMessage(resources.getString(R.string.upload_fail_tpsl))
                .setOnConfirmListener { errorDialog!!.dismiss() }
                .build()
        }
        errorDialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(true)
            show()
        }
    }

    /**
     * Confirming cancels the task, removes it from UploadManager and returns to the list;
     * cancelling only hides the dialog.
     */
    private fun showExitConfirmDialog() {
        if (isFinishing) return
        if (exitConfirmDialog?.isShowing == true) return
        if (exitConfirmDialog == null) {
            exitConfirmDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("视频上传中，确认终止上传并关闭页面吗？")
                .setConfirmText("确认")
                .setCancelText("取消")
                .setOnConfirmListener {
                    hideExitConfirmDialog()
                    //结束上传
                    UploadManager.instance.cancel(contNo)
                    UploadManager.instance.remove(contNo)
                    toBankRecordList()
                }.setOnCancelListener {
                    hideExitConfirmDialog()
                }.build()
        }
        exitConfirmDialog?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    /**
     * Dismisses the dialog and drops the reference only when it is showing, so the next show
     * builds a fresh one.
     */
    private fun hideExitConfirmDialog() {
        if (exitConfirmDialog != null) {
            if (exitConfirmDialog!!.isShowing) {
                exitConfirmDialog!!.dismiss()
                exitConfirmDialog = null
            }
        }
    }

    /**
     * A record the server already knows by contNo is reported first and cleaned only in
     * reRecordNotifySucc; a record without one is cleaned locally right away.
     */
    private fun reRecord() {
        if (!TextUtils.isEmpty(bankRecord.contNo)) {
            //重录通知
            val request = UploadNotifyRequest(
                source = Configs.source,
                contNo = bankRecord.contNo!!,
                comCode = Configs.comCode,
                recordDateTime = bankRecord.recordTime,
                versionNum = "4.2.0",
                deviceId = Configs.deviceId
            )
            presenter.reRecordNotify(request)
        } else {
            deleteVideo()
            deleteFile()
            deleteBankRecord()
            toBankRecordList()
        }
    }

    /**
     * Starts the record list and finishes this screen, so back never returns here.
     */
    private fun toBankRecordList() {
        startActivity(Intent(this, BankRecordActivity::class.java))
        finish()
    }

    /**
     * Removes the first stored entry whose tempContNo matches this record and saves the list; an
     * empty or missing list, or no match, changes nothing.
     */
    private fun deleteBankRecord() {
        val json = SPUtils.getBankRecord(applicationContext)
        val recordList = GsonUtils.parseArray(json, BankRecord::class.java)
        if (recordList.isNullOrEmpty()) return
        var targetRecord: BankRecord? = null
        for (record in recordList) {
            if (record.tempContNo == bankRecord.tempContNo) {
                targetRecord = record
                break
            }
        }
        if (targetRecord != null) {
            recordList.remove(targetRecord)
            SPUtils.saveBankRecord(applicationContext, GsonUtils.toJson(recordList))
        }
    }

    /**
     * Same lookup by tempContNo as deleteBankRecord, but writes contNo and the code into the entry
     * so a later visit starts with them.
     */
    private fun updateBankRecord(contNo: String, applyOrPolicyCode: String?) {
        val json = SPUtils.getBankRecord(applicationContext)
        val recordList = GsonUtils.parseArray(json, BankRecord::class.java)
        if (recordList.isNullOrEmpty()) return
        var targetRecord: BankRecord? = null
        for (record in recordList) {
            if (record.tempContNo == bankRecord.tempContNo) {
                targetRecord = record
                break
            }
        }
        if (targetRecord != null) {
            targetRecord.contNo = contNo
            targetRecord.applyOrPolicyCode = applyOrPolicyCode
            SPUtils.saveBankRecord(applicationContext, GsonUtils.toJson(recordList))
        }
    }

    /**
     * Reports the finished recording with the query's busiNum and the record mode, either falling
     * back to an empty string; the answer arrives in recordFinishNotifySucc or
     * recordFinishNotifyFail.
     */
    private fun sendRecordFinishNotify() {
        val request = RecordNotifyRequest(
            source = Configs.source,
            busiNums = qpRespone?.busiNum ?: "",
            comCode = Configs.comCode,
            recordDateTime = bankRecord.recordTime,
            versionNum = "4.2.0",
            deviceId = Configs.deviceId,
            recordMode = bankRecord.recordMode ?: ""
        )
        presenter.recordFinishNotify(request)
    }

    /**
     * Names the zip after contNo in the app's external files directory, e.g. contNo "A1" gives
     * ".../A1.zip". It passes the recording directory and that path to the presenter with both
     * requests, and the reply comes back in uploadNotifySucc.
     */
    private fun uploadNotify() {
        val zipPath = "${getExternalFilesDir("").toString()}/$contNo.zip"
        recordResult?.zipUrl = zipPath
        val uploadNotifyRequest = UploadNotifyRequest(
            source = Configs.source,
            contNo = contNo,
            comCode = Configs.comCode,
            recordDateTime = bankRecord.recordTime,
            versionNum = "4.2.0",
            deviceId = Configs.deviceId
        )
        val uploadInfoRequest = UploadInfoRequest(
            fileName = "$contNo.zip",
            contNo = contNo,
            eqInfor = "Android",
            versionNum = "4.2.0",
            comCode = Configs.comCode
        )
        presenter.uploadNotify(uploadNotifyRequest, uploadInfoRequest, dirPath, zipPath)
    }

    /**
     * Deletes only video.mp4 in the recording directory; exceptions are printed, not rethrown.
     */
    private fun deleteVideo() {
        val dir = File(dirPath)
        try {
            if (dir.exists()) {
                val videoPath = "${dirPath}/video.mp4"
                val file = File(videoPath)
                if (file.exists()) file.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes every top-level entry of the external files directory whose name contains contNo,
     * such as the zip. The emptiness check stops an empty contNo from matching every name. It then
     * removes the recording directory and the fixed subfolders listed below.
     */
    private fun deleteFile() {
        val path = getExternalFilesDir("").toString()
        val filesDir = File(path)
        if (!filesDir.exists()) return
        try {
            filesDir.listFiles().forEach { file ->
                val fileName = file.name
                if (contNo.isNotEmpty() && fileName.contains(contNo)) {
                    val filePath = file.absolutePath
                    FileUtils.delete(filePath)
                }
            }
            FileUtils.delete("${path}/tmpPicture")
            FileUtils.delete(dirPath)
            FileUtils.delete("${path}/logFiles")
            FileUtils.delete("${path}/pdfFiles")
            FileUtils.delete("${path}/audioFiles")
            FileUtils.delete("${path}/faceVerify")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
