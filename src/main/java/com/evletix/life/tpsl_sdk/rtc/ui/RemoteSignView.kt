/*
 * Runs one remote electronic-signing step in a meeting. It fetches the step's documents and pushes
 * each one to the remote side as a message. It then shows each one, in a PDFView for PDFs or a
 * BrowseWebView for HTML. When signing is needed, it draws a QR code below the last unsigned
 * document and polls for the scan and then the signature. Control moves through presenter
 * callbacks in order: obtainDocumentSucc leads to a QR request or a doc message, submitMessageSucc
 * starts a download or page load, and a finished download shows the document and advances
 * docIndex. Every timer, polling loop and download result runs on mainHandler, so
 * removeCallbacksAndMessages(null) in the cancel helpers stops them all at once.
 */
package com.evletix.life.tpsl_sdk.rtc.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.dialog.WarningDialog
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.extensions.bringToFrontWithVisibility
import com.evletix.life.tpsl_sdk.extensions.normalize
import com.evletix.life.tpsl_sdk.extensions.normalize2Float
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.showToast
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.extensions.showWithCondition
import com.evletix.life.tpsl_sdk.record.download.DownloadManager
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.ui.BrowseWebView
import com.evletix.life.tpsl_sdk.rtc.MeetingActivity
import com.evletix.life.tpsl_sdk.rtc.contract.IRemoteSignPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IRemoteSignView
import com.evletix.life.tpsl_sdk.rtc.contract.RemoteSignPresenter
import com.evletix.life.tpsl_sdk.rtc.message.DocInfo
import com.evletix.life.tpsl_sdk.rtc.message.DocMessageBody
import com.evletix.life.tpsl_sdk.rtc.message.DocProgressMessageBody
import com.evletix.life.tpsl_sdk.rtc.message.MessageManager
import com.evletix.life.tpsl_sdk.rtc.message.SignMessageBody
import com.evletix.life.tpsl_sdk.service.model.DocItem
import com.evletix.life.tpsl_sdk.service.model.DocItemResponse
import com.evletix.life.tpsl_sdk.service.model.DocShow
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignInfo
import com.evletix.life.tpsl_sdk.service.model.PolicyItem
import com.evletix.life.tpsl_sdk.service.model.QRCodeResponse
import com.evletix.life.tpsl_sdk.service.model.QRCodeStatusResponse
import com.evletix.life.tpsl_sdk.service.model.QueryMessageRequest
import com.evletix.life.tpsl_sdk.service.model.QueryMessageResponse
import com.evletix.life.tpsl_sdk.service.model.SignRequest
import com.evletix.life.tpsl_sdk.service.model.SignedDocs
import com.evletix.life.tpsl_sdk.service.model.SignedResponse
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageResponse
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.QRCodeStatus
import com.evletix.life.tpsl_sdk.utils.SignedStatus
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.PdfFile
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.github.barteksc.pdfviewer.listener.OnShowExtraListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import java.io.File

/**
 * Acts as its own download, PDF and web-client listener and as the presenter's view, so every
 * async result arrives back in this class. The listener must be set through
 * setOnElectronicSignListener before any button press or result that reaches listener, because it
 * is lateinit.
 */
class RemoteSignView : LinearLayout, OnDownloadListener, OnPageChangeListener, OnPageErrorListener,
    OnPageScrollListener, OnLoadCompleteListener, OnShowExtraListener, BrowseWebView.WebClientCallback,
    IRemoteSignView {

    /**
     * Both constructors hand the same step data to init, which inflates the layout and starts
     * fetching documents right away.
     */
    constructor(context: Context, attributeSet: AttributeSet, recordingNo: String, stepItem: StepItem, info: ElectronicSignInfo, config: ElectronicSignConfig, roomId: Int, userId: String):super(context, attributeSet) {
        init(recordingNo, stepItem, info, config, roomId, userId)
    }

    constructor(context: Context, recordingNo: String, stepItem: StepItem, info: ElectronicSignInfo, config: ElectronicSignConfig, roomId: Int, userId: String):super(context) {
        init(recordingNo, stepItem, info, config, roomId, userId)
    }

    companion object {
        /**
         * Message codes that DownloadManager callbacks are turned into, so that the handling runs
         * in handleMessage on the main looper.
         */
        private const val MSG_DOWNLOAD_START = 512
        private const val MSG_DOWNLOAD_FINISH = 513
        private const val MSG_DOWNLOAD_FAIL = 514

        /**
         * Values kept in docException. They tell the reload button which step to retry: fetching
         * the list, downloading the PDF or opening the saved file.
         */
        private const val EXCEPTION_NO = -1
        private const val EXCEPTION_OBTAIN_DOCS = 0
        private const val EXCEPTION_DOWNLOAD_PDF = 1
        private const val EXCEPTION_OPEN_PDF = 2

        /**
         * docType values that decide between downloading a PDF and loading a URL into a
         * BrowseWebView. Any other type is neither downloaded nor loaded.
         */
        private const val DOC_TYPE_PDF = "PDF"
        private const val DOC_TYPE_HTML = "HTML"
    }

    /**
     * Callbacks to the host. onNext carries the failReason and the signed copies, and its last
     * argument receives isFullScreen or false.
     */
    interface OnElectronicSignListener {

        fun onClose()

        /**
         * 环节结束，跳转到下一步
         */
        fun onNext(success: Boolean, needDocSign: Boolean, failReason: String?, signedDocs: ArrayList<SignedDocs>?, isSigning: Boolean)

        /**
         * 二维码扫描成功回调
         * @param showNextStep  是否显示下一步
         */
        fun onQRCodeScanned(bitmap: Bitmap, showNextStep: Boolean)

        /**
         * 签名完成回调
         */
        fun onSigned()
    }

    private lateinit var presenter: IRemoteSignPresenter
    private lateinit var listener: OnElectronicSignListener
    /**
     * Replay URL from the QR response. Replay signing counts as active only when this is
     * non-empty, as isSignOnReplay shows.
     */
    private var trailReplayUrl: String? = null
    private var signOnReplay = false
    /**
     * Forced to false when signOnReplay is on, so at most one of the two signing modes is active.
     */
    private var signOnSingleDevice = false
    /**
     * Id polled by polling4Sign. The polling loop stops itself while it is null.
     */
    private var docSignId: String? = null
    private var qrcodeId: String? = null
    private var signAddress: String? = null
    private var needSign = true
    /**
     * Set when the host is told the QR code was scanned, and cleared once signing completes. It is
     * passed to onNext when the step is skipped.
     */
    private var isFullScreen = false
    /**
     * Main-looper handler shared by download results, count-downs, polling loops and delayed UI
     * actions.
     */
    private lateinit var mainHandler: Handler
    private lateinit var recordingNo: String
    private lateinit var userId: String
    private var roomId = 0
    private lateinit var dirPath: String
    /**
     * Index of the next document to fetch. handleDownloadFinish and onPdfFinished increment it
     * before or after showing, so "docIndex == size" means the last document is on screen.
     */
    private var docIndex = 0
    /**
     * Scroll position of the shown document from the page-scroll callbacks. preProgress holds the
     * last value sent so that unchanged progress is not re-sent.
     */
    private var currentProgress = 0
    private var isDownloading = false
    private var isSendingMessage = false
    /**
     * Holds one of the EXCEPTION_* codes. It is set only through handleException.
     */
    private var docException = 0
    private var failReason: String? = null
    private var messageExceptionDialog: BaseSelectDialog? = null
    /**
     * Type and body of the last message built. The retry button in showMessageExceptionDialog and
     * submitMessageFail reuse them.
     */
    private var messageType = "sign"
    private var messageBody: Any? = null
    private lateinit var stepItem: StepItem
    private lateinit var docShow: DocShow
    private lateinit var electronicSignInfo: ElectronicSignInfo
    private lateinit var docItems: ArrayList<DocItem>
    private var qrcodeImage: Bitmap? = null
    private var preProgress = 0
    private lateinit var currentFilePath: String
    private var showCustomerSlideBottom = true
    private var webView: BrowseWebView? = null
    private var signWebView: BrowseWebView? = null
    private var signOnReplayWebView: BrowseWebView? = null
    private lateinit var textPaint: TextPaint
    private lateinit var shadowPaint: Paint
    private lateinit var countDownTextPaint: TextPaint
    private lateinit var hintSpannable: SpannableString
    /**
     * With forceRead on, reaching the bottom before forceReadDuration seconds have passed starts a
     * count-down. The default -1 never triggers one.
     */
    private var forceRead = false
    private var forceReadDuration = -1
    private var readStartTime : Long = 0
    /**
     * Seconds left before the reader may continue. It is set on reaching the bottom, and it is
     * reset to 0 for each new document.
     */
    private var countDownNum = 0
    private var countDownFinish = false
    /**
     * Stops the doc-progress query loop. The loop re-issues itself after each success or failure
     * until this is true.
     */
    private var stopQueryDocProgress = false
    private var signedDocs: ArrayList<SignedDocs>? = null
    private var preReadPercent = 0
    /**
     * Set in resetParams and cleared in loadComplete, so remote read percentages are not applied
     * while a new PDF is still loading.
     */
    private var ignoreReadPercent = false
    private var valueAnimator: ValueAnimator? = null
    private var skipDialog: WarningDialog? = null
    private var signStatus = 0     // 0: 未签.   1: 二维码生成成功, 等待扫描.   2：已签
    /**
     * True until the first non-zero scroll of the current document. That scroll hides the slide
     * hint and starts sending progress.
     */
    private var showGesture = true
    /**
     * Latches the first arrival at the bottom of each document, so the count-down and
     * handleScroll2Bottom run once per document.
     */
    private var slide2Bottom = false
    /**
     * Invisible tap area over the QR code, created only in single-device signing on the last
     * unsigned document.
     */
    private var clipView: View? = null
    /**
     * Time of the first COMPLETED sign result. It limits how long replay signing may hold back
     * completion.
     */
    private var firstTimeOfReceiveSignComplete: Long = 0
    /**
     * Current progress-sending loop. It is replaced on each call to sendDocProgressMessage after
     * the old one is removed.
     */
    private var sendMessageRunnable: Runnable? = null
    /**
     * Posted 20 seconds after an HTML document loads, so the skip button appears if the reader
     * does not finish. onPdfFinished removes it.
     */
    private val showNextStepRunnable: Runnable = Runnable {
        handleNextStep(true)
    }
    private val showCustomerSlideRunnable = Runnable {
        findViewById<LinearLayout>(R.id.ll_customer_slide_tpsl).showVisibility(false)
    }
    /**
     * Starts true and becomes false only while a replay page is open after the scan.
     * signReplayDone sets it back.
     */
    private var signOnReplayComplete = true

    fun setOnElectronicSignListener(listener: OnElectronicSignListener) {
        this.listener = listener
    }

    /**
     * Order matters here. The presenter is attached and every lateinit field and paint is set
     * before initWidget and obtainDocs, because those calls read them and may trigger callbacks.
     */
    private fun init(
        recordingNo: String,
        stepItem: StepItem,
        info: ElectronicSignInfo,
        config: ElectronicSignConfig,
        roomId: Int,
        userId: String
    ) {
        LayoutInflater.from(context).inflate(R.layout.layout_remote_sign_tpsl, this, true)
        presenter = RemoteSignPresenter()
        presenter.attach(this)
        this.recordingNo = recordingNo
        this.stepItem = stepItem
        electronicSignInfo = info
        // Throws if the step has no docShow. The step must always carry one.
        docShow = stepItem.docShow!!
        needSign = docShow.needSign
        signOnReplay = config.signOnReplay ?: false
        signOnSingleDevice = if (signOnReplay) false else config.signOnSingleDevice ?: false
        forceRead = config.forceReadConfig?.on ?: false
        forceReadDuration = config.forceReadConfig?.duration ?: -1
        this.roomId = roomId
        this.userId = userId
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            textSize = DisplayUtils.dip2px(context, 16f).toFloat()
            color = Color.parseColor("#3B3B3B")
        }
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#F2FFFFFF")
        }
        countDownTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            textSize = DisplayUtils.dip2px(context, 24f).toFloat()
            color = Color.parseColor("#000000")
        }
        // Download callbacks go through this handler, so view changes run on the main thread
        // whatever thread DownloadManager reports from. A finish message without a String path is
        // ignored.
        mainHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MSG_DOWNLOAD_START -> handleDownloadStart()
                    MSG_DOWNLOAD_FINISH -> if ((msg.obj != null) && (msg.obj is String)) {
                        handleDownloadFinish(msg.obj as String)
                    }
                    MSG_DOWNLOAD_FAIL -> handleDownloadFail()
                }
            }
        }
        // Downloaded PDFs go under the app's external files directory in pdfFiles. The directory
        // is created if it is missing.
        dirPath = context.getExternalFilesDir("").toString() + "/" + "pdfFiles"
        val file = File(dirPath)
        if (!file.exists()) {
            file.mkdirs()
        }
        initWidget()
        obtainDocs()
        // The hint follows the raw config value, even when signOnReplay has forced
        // signOnSingleDevice off.
        initHint(config.signOnSingleDevice ?: false)
    }

    /**
     * Builds the text drawn under the QR code. With exactly one signer it uses that name, and
     * otherwise a generic customer word.
     */
    private fun initHint(showType: Boolean) {
        val list = ArrayList<String>()
        docShow.signers?.forEach { list.add(it.person.name) }
        val name = if (list.size == 1) {
            list[0]
        } else {
            "客户"
        }
        val s = "请$name" + "阅读完成后，" + (if (showType) "点击或扫描二维码" else "扫码") + "签字确认。"
        val ssb = SpannableString(s)
        // Span offsets assume the name starts at index 1 and is followed by six fixed characters.
        // For a two-character name, the name spans 1..3 and, with showType, the two-character tap
        // word spans 9..11.
        val color = Color.parseColor("#FF882C")
        // 高亮签字人名字
        ssb.setSpan(ForegroundColorSpan(color), 1, name.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (showType) {
            // 高亮“点击”
            ssb.setSpan(
                ForegroundColorSpan(color),
                (name.length + 7),
                (name.length + 9),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        hintSpannable = ssb
    }

    /**
     * Wires the header text and the five buttons, then hides the skip button and clears failReason
     * through handleNextStep(false).
     */
    private fun initWidget() {
        findViewById<TextView>(R.id.tv_electronic_sign_title_tpsl).text  = "${stepItem.stepName} (${electronicSignInfo.stepIndex})"
        findViewById<TextView>(R.id.tv_electronic_sign_content_tpsl).text = stepItem.talkContent + stepItem.question
        findViewById<ImageView>(R.id.iv_electronic_sign_close_tpsl).setOnClickListener {
            listener.onClose()
        }
        findViewById<TextView>(R.id.tv_next_step_tpsl).setOnClickListener {
            showSkipDialog()
        }
        findViewById<TextView>(R.id.tv_next_doc_tpsl).setOnClickListener {
            // In browse-only mode with a web view open, the next URL loads straight into it, with
            // no doc message and no download.
            if (!needSign && (webView != null) && (docIndex < docItems.size)) {
                webView?.loadUrl(docItems[docIndex].docUrl)
                return@setOnClickListener
            }
            // Ignores taps while a download or a doc message is in flight, so docIndex is not
            // advanced twice.
            if (isDownloading || isSendingMessage) {
                return@setOnClickListener
            }
            // Stops the progress loop for the old document before announcing the next one.
            mainHandler.removeCallbacks(sendMessageRunnable)
            sendDocMessage()
        }
        findViewById<TextView>(R.id.tv_sign_finish_tpsl).setOnClickListener {
            findViewById<TextView>(R.id.tv_sign_finish_tpsl).showVisibility(false)
            onBrowseSuccess()
        }
        findViewById<TextView>(R.id.tv_reload_tpsl).setOnClickListener {
            // Retries only the step that failed. With EXCEPTION_NO the tap does nothing.
            when (docException) {
                EXCEPTION_OBTAIN_DOCS -> obtainDocs()
                EXCEPTION_DOWNLOAD_PDF -> downloadDoc()
                EXCEPTION_OPEN_PDF -> showDocument(currentFilePath)
            }
        }
        findViewById<ImageView>(R.id.iv_sign_track_scan_tpsl).setOnClickListener {
            if (findViewById<LinearLayout>(R.id.ll_sign_track_scan_tpsl).visibility == VISIBLE) {
                hideSignOnReplayQrCodeView()
            } else {
                showSignOnReplayQrCodeView()
            }
        }
        // Hides the skip button at start. Timers or errors reveal it later.
        handleNextStep(false)
    }

    /**
     * Tears everything down: it cancels presenter and download work, and detaches then destroys
     * each web view. It also clears all pending handler work, stops the progress query and cancels
     * the scroll animation. It runs before every onNext call.
     */
    fun cancelAll() {
        presenter.cancelAll()
        DownloadManager.instance.cancelAll()
        if (webView != null) {
            findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).removeView(webView)
        }
        webView?.onDestroy()
        webView = null
        if (signWebView != null) {
            findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).removeView(signWebView)
        }
        signWebView?.onDestroy()
        signWebView = null
        if (signOnReplayWebView != null) {
            findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).removeView(signOnReplayWebView)
        }
        signOnReplayWebView?.onDestroy()
        signOnReplayWebView = null
        // Clears every pending runnable and message at once, including count-downs and both
        // polling loops.
        mainHandler.removeCallbacksAndMessages(null)
        stopQueryDocProgress = true
        cancelValueAnimator()
    }

    /**
     * Besides the presenter's polling, this clears every handler callback, including pending
     * skip-button timers and count-downs.
     */
    private fun cancelPolling4QRCode() {
        presenter.cancelPolling4QRCode()
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun cancelPolling4Sign() {
        presenter.cancelPolling4Sign()
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun cancelValueAnimator() {
        valueAnimator?.cancel()
        valueAnimator = null
    }

    /**
     * With show false, clears failReason. Otherwise picks the reason from needSign and signStatus:
     * 1 is waiting for a scan, 2 is already signed, and any other value is not yet signed.
     */
    private fun handleNextStep(show: Boolean) {
        findViewById<TextView>(R.id.tv_next_step_tpsl).showVisibility(show)
        failReason = if (!show) {
            null
        } else {
            if (!needSign) {
                context.resources.getString(R.string.browse_fail_tpsl)
            } else {
                when(signStatus) {
                    1 -> context.resources.getString(R.string.sign_fail_tpsl)
                    2 -> context.resources.getString(R.string.later_sign_fail_tpsl)
                    else -> context.resources.getString(R.string.pre_sign_fail_tpsl)
                }
            }
        }
    }

    fun setFailReason(failReason: String) {
        this.failReason = failReason
    }

    /**
     * Builds the dialog once and reuses it. Confirming cancels everything and reports an
     * unfinished step through onNext.
     */
    fun showSkipDialog() {
        skipDialog ?: let {
            skipDialog = WarningDialog.Builder()
                .setContext(context)
                .setWarningText("环节未完成")
                .setQuestionText("是否退出")
                .setIsConfirmSelected(false)
                .setOnCancelListener { skipDialog!!.dismiss() }
                .setOnConfirmListener {
                    cancelAll()
                    skipDialog!!.dismiss()
                    listener.onNext(false, needSign, failReason, null, isFullScreen)
                }
                .build()
            skipDialog!!.setCanceledOnTouchOutside(false)
        }
        skipDialog?.show()
    }

    /**
     * Remote-control mode. Local dragging is switched off, posting the PDFView change. Any
     * outgoing progress loop is stopped, and polling for the customer's scroll position starts.
     */
    fun allowCustomerSlide() {
        post {
            findViewById<PDFView>(R.id.pdfview_tpsl).disableDrag()
            findViewById<PDFView>(R.id.pdfview_tpsl).disableScrollHandle()
        }
        webView?.disableDrag()
        stopQueryDocProgress = false
        mainHandler.removeCallbacks(sendMessageRunnable)
        queryDocProgress()
    }

    /**
     * Reverses allowCustomerSlide. It stops following remote progress, starts sending local
     * progress again and re-enables dragging.
     */
    fun disAllowCustomerSlide() {
        cancelValueAnimator()
        stopQueryDocProgress = true
        sendDocProgressMessage()
        findViewById<PDFView>(R.id.pdfview_tpsl).enableDrag()
        findViewById<PDFView>(R.id.pdfview_tpsl).enableScrollHandle()
        webView?.enableDrag()
    }

    fun stopQueryDocProgress() {
        stopQueryDocProgress = true
    }

    /**
     * Asks for messages after the last seen msgId. queryDocProgressSucc moves
     * MeetingActivity.msgId forward as it goes.
     */
    private fun queryDocProgress() {
        presenter.queryDocProgress(QueryMessageRequest(MeetingActivity.msgId, "app", roomId, userId))
    }

    /**
     * Built once. The retry button resubmits the stored messageBody and messageType. The skip
     * button cancels everything and ends the step as failed.
     */
    private fun showMessageExceptionDialog() {
        messageExceptionDialog ?: let {
            messageExceptionDialog = BaseSelectDialog.Builder()
                .setContext(context)
                .setMessage("消息推送失败，是否跳过该环节？")
                .setConfirmText("跳过")
                .setCancelText("重试")
                .setOnCancelListener {
                    messageExceptionDialog!!.dismiss()
                    submitMessage()
                }
                .setOnConfirmListener {
                    cancelAll()
                    messageExceptionDialog!!.dismiss()
                    listener.onNext(false, needSign, failReason, null, isFullScreen)
                }
                .build()
        }
        messageExceptionDialog?.show()
        messageExceptionDialog?.setCanceledOnTouchOutside(false)

    }

    private fun showSignOnReplayQrCodeBtn() {
        findViewById<ImageView>(R.id.iv_sign_track_scan_tpsl).visibility = VISIBLE
    }

    private fun hideSignOnReplayQrCodeBtn() {
        findViewById<ImageView>(R.id.iv_sign_track_scan_tpsl).visibility = GONE
    }

    private fun showSignOnReplayQrCodeView() {
        findViewById<LinearLayout>(R.id.ll_sign_track_scan_tpsl).visibility = VISIBLE
        findViewById<ImageView>(R.id.iv_sign_track_scan_qrcode_tpsl).setImageBitmap(qrcodeImage)
    }

    private fun hideSignOnReplayQrCodeView() {
        findViewById<LinearLayout>(R.id.ll_sign_track_scan_tpsl).visibility = GONE
    }

    /**
     * True only when replay signing is configured and the QR response supplied a non-empty replay
     * URL.
     */
    private fun isSignOnReplay(): Boolean {
        return signOnReplay && !TextUtils.isEmpty(trailReplayUrl)
    }

    /**
     * Shows the loading overlay and requests the document list. The result arrives in
     * obtainDocumentSucc or obtainDocumentFail.
     */
    private fun obtainDocs() {
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).bringToFrontWithVisibility()
        presenter.obtainDocument(
            docShow.docCategory,
            StringUtils.policyNum2Str(docShow.docNums, "|"),
            Configs.agentInfo.orgCode,
            Configs.agentInfo.agentCode,
            Configs.agentInfo.agentType,
            electronicSignInfo.recordType,
            electronicSignInfo.busiNums,
            recordingNo
        )
    }

    private fun download(url: String, filePath: String) {
        DownloadManager.instance.download(url, filePath, this)
    }

    /**
     * After signing, downloads from signedDocs, and otherwise from docItems. An index past the end
     * downloads nothing.
     */
    private fun downloadDoc() {
        if (needSign && isSigned()) {
            if (signedDocs != null && docIndex < signedDocs!!.size) {
                download(signedDocs!![docIndex].docUrl, createPdfFilePath())
            }
        } else if (docIndex < docItems.size) {
            download(docItems[docIndex].docUrl, createPdfFilePath())
        }
    }

    /**
     * Sets the error state, the reload label and the overlay. With the default EXCEPTION_NO the
     * overlay is hidden and the PDFView shown again.
     */
    private fun handleException(exception: Int = EXCEPTION_NO) {
        docException = exception
        val show = (docException != EXCEPTION_NO)
        findViewById<TextView>(R.id.tv_reload_tpsl).text = when (docException) {
            EXCEPTION_OBTAIN_DOCS -> "点击重新获取文件"
            EXCEPTION_DOWNLOAD_PDF -> "点击重新下载文件"
            EXCEPTION_OPEN_PDF -> "点击重新打开文件"
            else -> ""
        }
        findViewById<RelativeLayout>(R.id.rl_exception_tpsl).showVisibility(show)
        // The skip button follows the error state unless blockOnFailure is "Y", which keeps it
        // hidden even on error.
        val showNextStep = if(stepItem.blockOnFailure != null) {
            if (stepItem.blockOnFailure == "Y") {
                false
            } else {
                show
            }
        } else {
            show
        }
        handleNextStep(showNextStep)
        if (!show) {
            if (findViewById<PDFView>(R.id.pdfview_tpsl).visibility != VISIBLE) {
                findViewById<PDFView>(R.id.pdfview_tpsl).showVisibility()
            }
        } else {
            findViewById<PDFView>(R.id.pdfview_tpsl).showVisibility(false)
        }
    }

    /**
     * Timestamped names keep each download in its own file.
     */
    private fun createPdfFilePath(): String {
        return "$dirPath/${System.currentTimeMillis()}.pdf"
    }

    /**
     * Missing agent or vice-agent fields are sent as empty strings. signers!! throws if docShow
     * has none.
     */
    private fun createQRCodeRequest(): SignRequest {
        return SignRequest(
            docShow.docCategory,
            docShow.docNums,
            PolicyItem(
                electronicSignInfo.recordType,
                electronicSignInfo.busiNums,
                Configs.agent?.agentCode ?: "",
                Configs.agent?.agentType ?: "",
                Configs.agent?.name ?: "",
                Configs.agent?.orgCode ?: "",
                Configs.viceAgent?.agentCode ?: "",
                Configs.viceAgent?.agentType ?: "",
                Configs.viceAgent?.name ?: "",
                Configs.viceAgent?.orgCode ?: "",
                electronicSignInfo.appntName,
                electronicSignInfo.appntGender
            ),
            docShow.signers!!,
            recordingNo,
            signOnReplay
        )
    }

    /**
     * Marks the QR code as shown. After 5 seconds it checks the scan status once a second until
     * cancelled or qrcodeId is null.
     */
    private fun polling4QRCode() {
        signStatus = 1
        // Only when blockOnFailure is null or "N" does a skip button appear 15 seconds after the
        // QR code is shown.
        if (stepItem.blockOnFailure == null || stepItem.blockOnFailure == "N") {
            mainHandler.postDelayed(
                { handleNextStep(true) },
                15000
            )
        }
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (qrcodeId == null) return
                Log.d("electronic_view", "polling4QRCode")
                presenter.checkQRCodeStatus(qrcodeId!!)
                mainHandler.postDelayed(this, 1000)
            }
        }, 5000)
    }

    /**
     * Polls the sign result: the first check runs after 15 seconds, then one every 3 seconds. In
     * two-device mode without replay it first clears all pending handler work, which drops any
     * skip-button timer.
     */
    private fun polling4Sign() {
        signStatus = 1
        if (signOnSingleDevice || isSignOnReplay()) {
            if (stepItem.blockOnFailure == null || stepItem.blockOnFailure == "N") {
                mainHandler.postDelayed(
                    { handleNextStep(true) },
                    15000
                )
            }
        } else {
            mainHandler.removeCallbacksAndMessages(null)
        }
        // Reset so the 50-second replay wait in obtainSignResultSucc counts from this polling
        // round.
        firstTimeOfReceiveSignComplete = 0L
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (docSignId == null) return
                Log.d("electronic_view", "polling4Sign")
                presenter.obtainSignResult(docSignId!!)
                mainHandler.postDelayed(this, 3000)
            }
        }, 15000)
    }

    /**
     * Announces the document at docIndex to the remote side. The reply in submitMessageSucc then
     * downloads or loads it.
     */
    private fun sendDocMessage() {
        if (findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).visibility != VISIBLE) {
            findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).visibility = VISIBLE
        }
        isSendingMessage = true
        // Once signed, the list is rebuilt from signedDocs so the remote side sees the signed
        // copies.
        val docItems: ArrayList<DocItem> = if (needSign && isSigned()) {
            ArrayList<DocItem>().apply {
                signedDocs?.forEach {
                    add(DocItem(it.docCategory, it.docNum, it.docName, it.docType, it.docUrl))
                }
            }
        } else {
            this.docItems
        }
        // isLast is computed only when signing is needed. In browse-only mode it is always false.
        val isLast = if (needSign) {
            if (isSigned()) {
                (docIndex == signedDocs!!.size - 1)
            } else {
                (docIndex == this.docItems.size - 1)
            }
        } else {
            false
        }
        val signers = ArrayList<String>()
        stepItem.docShow?.signers?.forEach { signers.add(it.person.name) }
        messageType = "doc"
        messageBody = DocMessageBody(
            stepItem.stepID,
            stepItem.stepName,
            electronicSignInfo.stepIndex,
            stepItem.talkContent + stepItem.question,
            if (signers.isEmpty()) null else signers,
            docItems[docIndex],
            isLast,
            isSigned()
        )
        submitMessage()
    }

    /**
     * Replaces any previous loop with one that ticks every second. It submits a progress message
     * only when currentProgress has changed since the last send, and it keeps ticking until
     * removed.
     */
    private fun sendDocProgressMessage() {
        mainHandler.removeCallbacks(sendMessageRunnable)
        sendMessageRunnable = object : Runnable {
            override fun run() {
                // An unchanged position re-checks a second later without sending anything.
                if (currentProgress == preProgress) {
                    mainHandler.postDelayed(this, 1000)
                    return
                }
                val docItems: ArrayList<DocItem> = if (needSign && isSigned()) {
                    ArrayList<DocItem>().apply {
                        signedDocs?.forEach {
                            add(DocItem(it.docCategory, it.docNum, it.docName, it.docType, it.docUrl))
                        }
                    }
                } else {
                    this@RemoteSignView.docItems
                }
                preProgress = currentProgress
                messageType = "progress"
                // docIndex was advanced when the document was shown, so the current document is
                // docIndex - 1. atBottom is true from 95 percent upward, for example 96 is at
                // bottom and 94 is not.
                messageBody = DocProgressMessageBody(
                    currentProgress >= 95,
                    DocInfo(docItems[docIndex - 1].docCategory, docItems[docIndex - 1].docNum),
                    stepItem.stepID,
                    arrayListOf(currentProgress)
                )
                submitMessage()
                mainHandler.postDelayed(this, 1000)
            }
        }
        mainHandler.postDelayed(sendMessageRunnable, 100)
    }

    private fun isSigned(): Boolean {
        return signStatus == 2
    }

    /**
     * Blocks the next-document button until the download finishes or fails.
     */
    private fun handleDownloadStart() {
        isDownloading = true
        Log.d("download_docs", "download start")
    }

    /**
     * Returns when the view is detached.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun handleDownloadFail() {
        if (!isAttachedToWindow) return
        isDownloading = false
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
        handleException(EXCEPTION_DOWNLOAD_PDF)
        Log.d("download_docs", "download fail")
    }

    /**
     * Advances docIndex before showing, so afterwards it points at the next document.
     */
    private fun handleDownloadFinish(filePath: String) {
        currentFilePath = filePath
        isDownloading = false
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
        handleException(EXCEPTION_NO)
        docIndex++
        findViewById<TextView>(R.id.tv_next_doc_tpsl).showVisibility(false)
        showDocument(filePath)
    }

    /**
     * Each load resets per-document state first, so count-downs and progress never carry over from
     * the previous file.
     */
    private fun showDocument(filePath: String) {
        resetParams()
        // Reserves 300dp of extra space below the pages only for the last unsigned document when
        // signing is needed. showExtraContent draws the QR code and hint there.
        findViewById<PDFView>(R.id.pdfview_tpsl)
            .fromFile(File(filePath))
            .defaultPage(0)
            .onPageChange(this)
            .scrollHandle(DefaultScrollHandle(context))
            .enableAnnotationRendering(true)
            .onLoad(this)
            .onPageScroll(this)
            .onShowExtraContent(this)
            .extraLength(if (!needSign || isSigned() || docIndex != docItems.size) 0 else DisplayUtils.dip2px(context, 300f))
            .spacing(10)
            .onPageError(this)
            .load()
    }

    /**
     * Decides what follows reaching the bottom. It shows "next document", starts the QR count-down
     * after the last unsigned document, or shows the finish button after the last document in
     * browse-only or signed mode.
     */
    private fun handleScroll2Bottom() {
        if (!needSign) {
            if ((docIndex < docItems.size)) {
                findViewById<TextView>(R.id.tv_next_doc_tpsl).showWithCondition(true, needBring2Front = webView != null)
                startCountDown(findViewById(R.id.tv_next_doc_tpsl), "查阅下一份")
            } else {
                // The finish button is set up once. A later arrival at the bottom does not restart
                // its count-down.
                if (findViewById<TextView>(R.id.tv_sign_finish_tpsl).visibility == VISIBLE) return
                findViewById<TextView>(R.id.tv_sign_finish_tpsl).showWithCondition(true, "确认阅读完成",
                    webView != null)
                startCountDown(findViewById(R.id.tv_sign_finish_tpsl), "确认阅读完成")
            }
        } else {
            // When signing is needed but not done, the last document leads to the QR flow instead
            // of a button.
            if (!isSigned()) {
                if (docIndex != docItems.size) {
                    findViewById<TextView>(R.id.tv_next_doc_tpsl).showWithCondition(true)
                    startCountDown(findViewById(R.id.tv_next_doc_tpsl), "查阅下一份")
                } else {
                    startQrCodeCountDown()
                }
            } else {
                // Once signed, the walk uses signedDocs, and the finish button appears only after
                // the last signed copy.
                if (signedDocs != null && docIndex == signedDocs!!.size) {
                    if (findViewById<TextView>(R.id.tv_sign_finish_tpsl).visibility == VISIBLE) return
                    findViewById<TextView>(R.id.tv_sign_finish_tpsl).showWithCondition(true, "确认签署完成")
                    startCountDown(findViewById(R.id.tv_sign_finish_tpsl), "确认签署完成")
                    return
                }
                findViewById<TextView>(R.id.tv_next_doc_tpsl).showWithCondition(true)
                startCountDown(findViewById(R.id.tv_next_doc_tpsl), "查阅下一份")
            }
        }
    }

    /**
     * Without forced reading or remaining time, the button is enabled at once. Otherwise it shows
     * a seconds suffix and stays disabled until the count reaches 1.
     */
    @SuppressLint("SetTextI18n")
    private fun startCountDown(textView: TextView, showText: String) {
        if (!forceRead || countDownNum <= 0) {
            setClickState(textView, true)
            return
        }
        textView.text = "$showText($countDownNum)"
        setClickState(textView, false)
        // Counts down one second per tick. For example, countDownNum 3 shows (3), then (2), then
        // enables the button on the next tick.
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (countDownNum <= 1) {
                    textView.text = showText
                    setClickState(textView, true)
                    return
                }
                countDownNum--
                textView.text = "$showText($countDownNum)"
                mainHandler.postDelayed(this, 1000)
            }
        }, 1000)
    }

    /**
     * Same count-down, but drawn over the QR code by invalidating the PDFView. When it ends,
     * countDownFinish is set and polling starts.
     */
    private fun startQrCodeCountDown() {
        if (!forceRead || countDownNum <= 0) {
            countDownFinish = true
            findViewById<PDFView>(R.id.pdfview_tpsl)?.invalidate()
            handlePolling()
            return
        }
        findViewById<PDFView>(R.id.pdfview_tpsl)?.invalidate()
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (countDownNum <= 1) {
                    countDownFinish = true
                    findViewById<PDFView>(R.id.pdfview_tpsl)?.invalidate()
                    handlePolling()
                    return
                }
                countDownNum--
                findViewById<PDFView>(R.id.pdfview_tpsl)?.invalidate()
                mainHandler.postDelayed(this, 1000)
            }
        }, 1000)
    }

    /**
     * Single-device signing goes straight to polling the sign result and hides the skip button.
     * Otherwise it waits for the QR code to be scanned first.
     */
    private fun handlePolling() {
        if (signOnSingleDevice) {
            handleNextStep(false)
            polling4Sign()
        } else {
            polling4QRCode()
        }
    }

    /**
     * Adds one full-size web view under the document root, using the application context. Later
     * HTML documents reuse it.
     */
    private fun showHtml() {
        webView = BrowseWebView(context.applicationContext, false).apply {
            setWebClientCallback(this@RemoteSignView)
        }
        findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).addView(webView, MATCH_PARENT)
    }

    /**
     * Sends whatever messageBody and messageType were last set. The reply type picks the branch in
     * submitMessageSucc.
     */
    private fun submitMessage() {
        presenter.submitMessage(MessageManager.instance.createMessageRequest(messageBody, messageType))
    }

    /**
     * Also sets ignoreReadPercent, so remote progress is ignored until loadComplete clears it, and
     * restarts the forced-read timer.
     */
    private fun resetParams() {
        showGesture = true
        slide2Bottom = false
        currentProgress = 0
        preProgress = 0
        preReadPercent = 0
        ignoreReadPercent = true
        showCustomerSlideBottom = true
        readStartTime = System.currentTimeMillis()
        countDownNum = 0
        countDownFinish = false
        mainHandler.removeCallbacks(showCustomerSlideRunnable)
        findViewById<TextView>(R.id.tv_customer_slide_tpsl).run {
            text = "向下滑动查阅文档"
        }
        cancelValueAnimator()
    }

    /**
     * Browse-only mode announces the first document straight away, but only if it is PDF or HTML.
     * Signing mode first obtains the QR code.
     */
    override fun obtainDocumentSucc(response: DocItemResponse) {
        handleException(EXCEPTION_NO)
        docItems = response.dataItems
        if (!needSign) {
            when (docItems[docIndex].docType) {
                DOC_TYPE_PDF, DOC_TYPE_HTML -> sendDocMessage()
            }
        } else {
            presenter.obtainQRCode(createQRCodeRequest())
        }
    }

    override fun obtainDocumentFail(message: String) {
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
        handleException(EXCEPTION_OBTAIN_DOCS)
    }

    /**
     * Keeps the sign and QR ids and renders a 192dp QR bitmap. A failed render is treated as a
     * fetch failure, and success pushes the sign message to the remote side.
     */
    override fun obtainQRCodeSucc(response: QRCodeResponse) {
        this.trailReplayUrl = response.trailReplayUrl
        docSignId = response.docsignId
        qrcodeId = response.qrcode.qrcodeId
        signAddress = response.qrcode.qrcodeContent
        qrcodeImage = BitmapUtils.generateQRImage(
            response.qrcode.qrcodeContent,
            DisplayUtils.dip2px(context, 192f),
            DisplayUtils.dip2px(context, 192f)
        )
        if (qrcodeImage == null) {
            showToast(context, "二维码生成失败")
            obtainQRCodeFail("二维码生成失败")
        } else {
            messageBody = SignMessageBody(stepItem.stepID, docSignId!!, qrcodeId!!)
            messageType = "sign"
            submitMessage()
        }
    }

    override fun obtainQRCodeFail(message: String) {
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
        handleException(EXCEPTION_OBTAIN_DOCS)
    }

    /**
     * A scan stops QR polling and hides the skip button. It opens the replay page or tells the
     * host, then starts polling the sign result. An expired code shows the fetch-error state.
     * Other states keep polling.
     */
    override fun checkQRCodeStatusSucc(response: QRCodeStatusResponse) {
        if (response.qrcodeState == QRCodeStatus.SCANNED) {
            cancelPolling4QRCode()
            handleNextStep(false)
            if (qrcodeImage == null) return
            // In replay mode the replay page opens in its own web view, and completion then waits
            // for signReplayDone.
            if (isSignOnReplay()) {
                if (signOnReplayWebView == null) {
                    signOnReplayWebView = BrowseWebView(context.applicationContext, true).apply {
                        setWebClientCallback(this@RemoteSignView)
                    }
                    findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).addView(signOnReplayWebView, MATCH_PARENT)
                }
                signOnReplayWebView?.loadUrl(trailReplayUrl)
                signOnReplayComplete = false
                showSignOnReplayQrCodeBtn()
            } else {
                // The second argument is true unless blockOnFailure is set to anything but "N".
                listener.onQRCodeScanned(qrcodeImage!!, if (stepItem.blockOnFailure != null) stepItem.blockOnFailure == "N" else true)
                isFullScreen = true
            }
            polling4Sign()
        } else if (response.qrcodeState == QRCodeStatus.OVERDUE)  {
            cancelPolling4QRCode()
            showToast(context, "二维码已过期, 请重试")
            handleException(EXCEPTION_OBTAIN_DOCS)
        }
    }

    /**
     * Failures are ignored. The polling runnable re-posts itself regardless.
     */
    override fun checkQRCodeStatusFail(message: String) {

    }

    /**
     * Only a COMPLETED status with signed documents counts. It switches to the signed state,
     * closes sign-related views for the active mode, and restarts the document walk at index 0
     * over signedDocs.
     */
    override fun obtainSignResultSucc(response: SignedResponse) {
        if (response.status == SignedStatus.COMPLETED && response.signedDocs != null) {
            if (firstTimeOfReceiveSignComplete == 0L) {
                firstTimeOfReceiveSignComplete = System.currentTimeMillis()
            }
            // In replay mode, completion waits until the replay page reports done, or until 50
            // seconds after the first COMPLETED result. Polls in between return early.
            if (isSignOnReplay() && !signOnReplayComplete
                && System.currentTimeMillis() - firstTimeOfReceiveSignComplete < 50000) return

            cancelPolling4Sign()
            handleNextStep(false)
            signStatus = 2
            isFullScreen = false
            skipDialog?.dismiss()
            if (isSignOnReplay()) {
                hideSignOnReplayQrCodeBtn()
                hideSignOnReplayQrCodeView()
                if (signOnReplayWebView != null) {
                    findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).removeView(signOnReplayWebView)
                }
                signOnReplayWebView?.onDestroy()
                signOnReplayWebView = null
            } else if (!signOnSingleDevice) {
                listener.onSigned()
            } else {
                if (signWebView != null) {
                    findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).removeView(signWebView)
                }
                signWebView?.onDestroy()
                signWebView = null
            }
            docIndex = 0
            signedDocs = response.signedDocs
            sendDocMessage()
        }
    }

    /**
     * Failures are ignored. The 3-second polling loop keeps running.
     */
    override fun obtainSignResultFail(message: String) {

    }

    /**
     * Branches on the type echoed by the server. A sign reply clears errors and announces the
     * first document. A doc reply, while a doc body is pending, downloads a PDF or loads an HTML
     * URL.
     */
    override fun submitMessageSucc(response: SubmitMessageResponse) {
        when (response.msgType) {
            "sign" -> {
                handleException(EXCEPTION_NO)
                sendDocMessage()
            }
            "doc" -> if (messageBody is DocMessageBody) {
                isSendingMessage = false
                var docType: String? = null
                // The current document's type is read from signedDocs once signed, and otherwise
                // from docItems.
                if (needSign && isSigned()) {
                    docType = signedDocs?.get(docIndex)?.docType
                } else {
                    docType = docItems[docIndex].docType
                }
                when (docType) {
                    DOC_TYPE_PDF -> {
                        downloadDoc()
                    }
                    DOC_TYPE_HTML -> {
                        // The 300ms delay lets the message settle before the web view is created
                        // or reused and the URL loaded.
                        mainHandler.postDelayed(
                            {
                                if (webView == null) {
                                    showHtml()
                                }
                                var url: String? = null
                                if (needSign && isSigned()) {
                                    url = signedDocs?.get(docIndex)?.docUrl
                                } else {
                                    url = docItems[docIndex].docUrl
                                }
                                webView?.loadUrl(url)
                                // If the reader has not finished this HTML document within 20
                                // seconds, the skip button appears.
                                mainHandler.postDelayed(showNextStepRunnable, 20000)
                            },
                            300
                        )
                    }
                }
            }
        }
    }

    /**
     * Branches on the locally stored messageType. A failed sign message becomes a QR fetch
     * failure, and a failed doc message becomes a fetch error. Both open the retry/skip dialog.
     */
    override fun submitMessageFail(message: String) {
        when (messageType) {
            "sign" -> {
                obtainQRCodeFail("二维码消息推送失败")
                showMessageExceptionDialog()
            }
            "doc" -> if (messageBody is DocMessageBody) {
                isSendingMessage = false
                findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
                handleException(EXCEPTION_OBTAIN_DOCS)
                showMessageExceptionDialog()
            }
        }
    }

    /**
     * Animates the PDF position over one second, from one progress value to another, so the view
     * follows the customer's reading smoothly.
     */
    private fun setScrollAnim(startOffset: Int, endOffset: Int, animDuration: Long = 1000L) {
        valueAnimator = ValueAnimator.ofFloat(
            startOffset.normalize2Float(),
            endOffset.normalize2Float()
        )
        valueAnimator?.apply {
            duration = animDuration
            repeatCount = 0
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                findViewById<PDFView>(R.id.pdfview_tpsl).setPositionOffset(it.animatedValue as Float)
            }
        }
        valueAnimator?.start()
    }

    /**
     * Callers reach this only when webView is non-null.
     */
    private fun setWebViewScrollAnim(startOffset: Int, endOffset: Int, animDuration: Long = 1000L) {
        // The percent is converted by normalize2Float and multiplied by contentHeight times the
        // page scale (view pixels) to get a scrollY target.
        valueAnimator = ValueAnimator.ofInt(
            (startOffset.normalize2Float() * webView!!.contentHeight * webView!!.scale).toInt(),
            (endOffset.normalize2Float() * webView!!.contentHeight * webView!!.scale).toInt()
        )
        valueAnimator?.apply {
            duration = animDuration
            repeatCount = 0
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                webView!!.scrollY = it.animatedValue as Int
            }
        }
        valueAnimator?.start()
    }

    /**
     * Follows the customer's reading position. Each new percentage animates the view there. An
     * atBottom flag runs the bottom-of-document logic and briefly shows an end notice. The query
     * always re-issues itself until stopped.
     */
    override fun queryDocProgressSucc(response: QueryMessageResponse<DocProgressMessageBody>) {
        if (stopQueryDocProgress) return
        // While a new PDF loads, responses are skipped but the query still repeats.
        if (!ignoreReadPercent) {
            val item = response.dataItems
            if (item != null && item.isNotEmpty() && item.last().msgBody.readPercent.isNotEmpty()) {
                MeetingActivity.msgId = item.last().msgId
                val readPercent = item.last().msgBody.readPercent.last()
                // An unchanged percentage does no animation and just queries again.
                if (readPercent == preReadPercent) {
                    queryDocProgress()
                    return
                }
                cancelValueAnimator()
                if (item.last().msgBody.atBottom) {
                    onScroll2Bottom()
                    if (webView == null) {
                        setScrollAnim(currentProgress, 100)
                    } else {
                        setWebViewScrollAnim(currentProgress, 100)
                    }
                    // The "customer finished" notice is shown once per document and hidden after 2
                    // seconds.
                    if (showCustomerSlideBottom) {
                        showCustomerSlideBottom = false
                        findViewById<TextView>(R.id.tv_customer_slide_tpsl).run {
                            text = "客户查阅结束"
                        }
                        findViewById<LinearLayout>(R.id.ll_customer_slide_tpsl).bringToFrontWithVisibility()
                        mainHandler.postDelayed(
                            showCustomerSlideRunnable,
                            2000
                        )
                    }
                } else {
                    if (webView == null) {
                        setScrollAnim(currentProgress, readPercent)
                    } else {
                        setWebViewScrollAnim(currentProgress, readPercent)
                    }
                }
                preReadPercent = readPercent
                queryDocProgress()
                return
            }
        }
        queryDocProgress()
    }

    override fun queryDocProgressFail() {
        if (stopQueryDocProgress) return
        queryDocProgress()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.d("electronic_view", "webView onPageStarted")
    }

    /**
     * Hides the loading overlay once the web page has loaded.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        Log.d("electronic_view", "webView onPageFinished")
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).bringToFrontWithVisibility(false)
    }

    /**
     * HTML counterpart of a finished PDF download. It advances docIndex, resets per-document state
     * and cancels the pending skip-button timer, posting to the handler so views change on the
     * main thread.
     */
    override fun onPdfFinished(message: String?) {
        Log.d("electronic_view", "webView onPdfFinished")
        mainHandler.post {
            docIndex++
            resetParams()
            findViewById<LinearLayout>(R.id.ll_customer_slide_tpsl).bringToFrontWithVisibility(webView?.canDrag() ?: true)
            handleNextStep(false)
            mainHandler.removeCallbacks(showNextStepRunnable)
            webView?.setPdfFinished(true)
        }
    }

    /**
     * Web views report reaching the bottom here, and they share the PDF path's bottom logic.
     */
    override fun onScroll2Bottom() {
        Log.d("electronic_view", "webView scroll2bottom")
        handleScroll2Bottom()
    }

    /**
     * The sign page asked to close, so its web view is detached and destroyed on the main thread.
     */
    override fun onPageClosed() {
        mainHandler.post {
            if (signWebView != null) {
                findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).removeView(signWebView)
            }
            signWebView?.onDestroy()
            signWebView = null
        }
    }

    /**
     * Tells the sign page it runs on Android by calling its appPlatform function. The result is
     * ignored.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onJsEnvironment() {
        mainHandler.post {
            signWebView?.evaluateJavascript("javascript:appPlatform(" +
                    "{\"platform\":\"android\"}" +
                    ")",
                ValueCallback<String> { }
            )
        }
    }

    /**
     * Called by the replay page. It lets the next COMPLETED sign result finish the step.
     */
    override fun signReplayDone() {
        signOnReplayComplete = true
    }

    /**
     * The first web scroll hides the slide hint and starts sending progress.
     */
    override fun onPageStartScroll() {
        Log.d("electronic_view", "webView onPageScroll")
        findViewById<LinearLayout>(R.id.ll_customer_slide_tpsl).bringToFrontWithVisibility(false)
        sendDocProgressMessage()
    }

    override fun onPageScroll(offset: Int) {
        currentProgress = offset.normalize()
    }

    /**
     * Every navigation stays inside the same view. Redirects in a BrowseWebView go through
     * loadRedirectUrl.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val browseWebView = view is BrowseWebView
        Log.d("electronic_view", "webView shouldOverrideUrlLoading, browseWebView = $browseWebView")
        if (browseWebView) {
            (view as BrowseWebView).loadRedirectUrl(url)
        } else {
            view?.loadUrl(url)
        }
        return true
    }

    /**
     * A web load error shows the overlay with the document-fetch retry, so reload fetches the
     * document list again.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        Log.d("electronic_view", "webView onReceivedError, errorCode = $errorCode")
        showToast(context, "webView onReceivedError, errorCode = $errorCode")
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).bringToFrontWithVisibility(false)
        findViewById<RelativeLayout>(R.id.rl_exception_tpsl).bringToFrontWithVisibility()
        handleException(EXCEPTION_OBTAIN_DOCS)
    }

    /**
     * Cancels the load, so a page with a certificate error is not shown.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        Log.d("electronic_view", "webView onReceivedSslError")
        handler?.cancel()
    }

    /**
     * A page render error offers to reopen currentFilePath. It returns when the view is detached.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onPageError(page: Int, t: Throwable?) {
        if (!isAttachedToWindow) return
        handleException(EXCEPTION_OPEN_PDF)
    }

    /**
     * Tracks PDF scroll progress. The first real scroll hides the hint and starts sending
     * progress. Reaching the bottom zone latches slide2Bottom, works out any forced-read
     * count-down and shows the QR tap area.
     */
    override fun onPageScrolled(page: Int, positionOffset: Float) {
        currentProgress = (positionOffset * 100).toInt().normalize()
        // An offset of exactly 0 is the initial position, so nothing else runs.
        if (positionOffset == 0f) return
        if (showGesture) {
            findViewById<LinearLayout>(R.id.ll_customer_slide_tpsl).showVisibility(false)
            showGesture = false
            sendDocProgressMessage()
        }
        // The bottom zone scales with zoom. It is 124dp when the QR area was appended and 40dp
        // otherwise.
        val onePxOffset = findViewById<PDFView>(R.id.pdfview_tpsl).run {
            DisplayUtils.dip2px(context, 40f) * zoom
        }
        val doneOffset = findViewById<PDFView>(R.id.pdfview_tpsl).run {
            if (extraLength > 0) {
                DisplayUtils.dip2px(context, 124f) * zoom
            } else {
                onePxOffset
            }
        }.toInt()
        // docLength + currentYOffset - height is used as the distance left below the viewport. The
        // document counts as read once that distance falls within doneOffset.
        if (findViewById<PDFView>(R.id.pdfview_tpsl).run {
                docLength + currentYOffset - height
            } <= doneOffset) {
            if (!slide2Bottom) {
                slide2Bottom = true
                // Whole seconds spent reading. For example, a 30-second duration with 12 seconds
                // read sets countDownNum to 18. Reading for 30 or more seconds leaves it at 0, so
                // there is no count-down.
                val response = ((System.currentTimeMillis() - readStartTime) / 1000)
                if (response < forceReadDuration) {
                    countDownNum = forceReadDuration - response.toInt()
                    if (countDownNum <= 0) {
                        countDownNum = 0
                    }
                }
                handleScroll2Bottom()
            }
            // The tap area is visible only while the view is in the bottom zone.
            if (clipView != null) {
                clipView!!.showVisibility()
            }
        } else {
            if (clipView != null) {
                clipView!!.showVisibility(false)
            }
        }
    }

    /**
     * Draws into the space added by extraLength. It places a 192dp QR code centred 20dp from the
     * top, covers it with a translucent layer and the remaining seconds during a count-down, and
     * puts the hint text from 212dp.
     */
    override fun showExtraContent(canvas: Canvas?, pdfFile: PdfFile?) {
        if (qrcodeImage == null) return
        val left = (findViewById<PDFView>(R.id.pdfview_tpsl).width - DisplayUtils.dip2px(context, 192f)) / 2
        val top = DisplayUtils.dip2px(context, 20f)
        val right = left + DisplayUtils.dip2px(context, 192f)
        val bottom = top + DisplayUtils.dip2px(context, 192f)
        canvas?.drawBitmap(
            qrcodeImage!!,
            Rect(0, 0, qrcodeImage!!.width, qrcodeImage!!.height),
            Rect(left, top, right, bottom),
            Paint(Paint.ANTI_ALIAS_FLAG)
        )
        if (forceRead && !countDownFinish && countDownNum > 0) {
            canvas?.drawRect(Rect(left, top, right, bottom), shadowPaint)
            val countWidth = countDownTextPaint.measureText(countDownNum.toString())
            canvas?.drawText(
                "$countDownNum",
                (findViewById<PDFView>(R.id.pdfview_tpsl).width - countWidth) / 2,
                (top + DisplayUtils.dip2px(context, 192f) / 2f),
                countDownTextPaint
            )
        }
        // Hint placement, for example: width 1080 and text width 600 give a left of 240 with
        // normal alignment. Text wider than the view starts at 0 and uses centred alignment.
        val textWidth = textPaint.measureText(hintSpannable.toString())
        val mainText = 0f
        val textLeft = if (findViewById<PDFView>(R.id.pdfview_tpsl).width - textWidth < mainText) {
            0f
        } else {
            findViewById<PDFView>(R.id.pdfview_tpsl).width / 2f - textWidth / 2f
        }

        canvas?.translate(textLeft, DisplayUtils.dip2px(context, 212f).toFloat())
        StaticLayout(
            hintSpannable,
            textPaint,
            canvas!!.width,
            if (findViewById<PDFView>(R.id.pdfview_tpsl).width - textWidth < mainText) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        ).draw(canvas)
    }

    /**
     * Maps known category codes to display names. Any other code gets the default name.
     */
    private fun getDocCategoryName(): String {
        return when (docShow.docCategory) {
            "INSUR_LIAB" -> context.resources.getString(R.string.insur_liab_tpsl)
            "INSUR_PLAN" -> context.resources.getString(R.string.insur_plan_tpsl)
            "ESCP_CLAUSE" -> context.resources.getString(R.string.escp_clause_tpsl)
            "RISK_SPEC" -> context.resources.getString(R.string.risk_spec_tpsl)
            "EXEMPT_DOC_SH" -> context.resources.getString(R.string.exempt_doc_sh_tpsl)
            "APPLY_NOTICE" -> context.resources.getString(R.string.apply_notice_tpsl)
            "INSUR_CLAUSE" -> context.resources.getString(R.string.insur_clause_tpsl)
            "HLTH_NOTICE" -> context.resources.getString(R.string.hlth_notice_tpsl)
            "APPLY_CONFIRM" -> context.resources.getString(R.string.apply_confirm_tpsl)
            else -> context.resources.getString(R.string.doc_name_default_tpsl)
        }
    }

    /**
     * Shows a one-second success overlay, then cancels everything and reports success with the
     * signed copies, or null in browse-only mode.
     */
    private fun onBrowseSuccess() {
        findViewById<RelativeLayout>(R.id.rl_browse_success_tpsl).bringToFrontWithVisibility()
        findViewById<TextView>(R.id.tv_next_step_tpsl).visibility = GONE
        findViewById<TextView>(R.id.tv_browse_success_tpsl).text = if(needSign) "签名完成" else "阅读完成"
        mainHandler.postDelayed(
            {
                findViewById<RelativeLayout>(R.id.rl_browse_success_tpsl).visibility = GONE
                cancelAll()
                listener.onNext(true, needSign, null, signedDocs, false)
            },
            1000
        )
    }

    /**
     * Opens the signing page from the QR content, at most once, and never after signing.
     */
    private fun openSignWebView() {
        if (isSigned()) return
        if (signWebView == null) {
            signWebView = BrowseWebView(context.applicationContext, true).apply {
                setWebClientCallback(this@RemoteSignView)
            }
            findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).addView(signWebView, MATCH_PARENT)
            signWebView?.loadUrl(signAddress)
        }
    }

    /**
     * A PDF finished loading. It enables remote-progress handling, restarts the forced-read clock
     * and clears errors. In single-device mode, on the last unsigned document, it adds a hidden
     * tap area over the QR code.
     */
    override fun loadComplete(nbPages: Int) {
        findViewById<LinearLayout>(R.id.ll_customer_slide_tpsl).bringToFrontWithVisibility(findViewById<PDFView>(R.id.pdfview_tpsl).canDrag())
        ignoreReadPercent = false
        readStartTime = System.currentTimeMillis()
        countDownNum = 0
        countDownFinish = false
        handleException(EXCEPTION_NO)
        // The tap area is needed only for single-device signing that is not yet done.
        if (!signOnSingleDevice || !needSign || signStatus == 2) return
        // Only the last document, whose extraLength holds the QR code, gets the tap area.
        if (docIndex != docItems.size) return
        clipView = View(context)
        clipView?.let {
            // 底部居中的点击区域，用于打开签名页面
            findViewById<PDFView>(R.id.pdfview_tpsl).addView(it,
                RelativeLayout.LayoutParams(DisplayUtils.dip2px(context, 192f), DisplayUtils.dip2px(context, 200f)).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    setMargins(0, 0, 0, DisplayUtils.dip2px(context, 50f))
                }
            )
            it.setOnClickListener {
                // During forced reading, taps do nothing until the QR count-down has finished.
                if (!forceRead || forceRead && countDownFinish) {
                    openSignWebView()
                }
            }
            it.showVisibility(false)
        }
    }

    override fun onDownloadProgress(progress: Int) {

    }

    /**
     * Download callbacks only post messages, and mainHandler does the work.
     */
    override fun onDownloadStart() {
        mainHandler.sendEmptyMessage(MSG_DOWNLOAD_START)
    }

    override fun onDownloadFinish(filePath: String) {
        mainHandler.sendMessage(Message.obtain().apply { what = MSG_DOWNLOAD_FINISH; obj = filePath })
    }

    override fun onDownloadFail(errorMessage: String, url: String) {
        Log.d("electronic_view", errorMessage)
        mainHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL)
    }

    override fun onPageChanged(page: Int, pageCount: Int) {

    }
}
