/*
 * Runs one electronic-document step. It fetches the step's document list and shows each document
 * in turn, either as a downloaded PDF or, when no signature is needed, as HTML in a web view. When
 * a signature is needed, it fetches a QR code first and draws it in an extra area below the last
 * PDF. This class listens to download callbacks, PDF viewer events and web view events, and moves
 * them onto the main thread through mainHandler, where they share the docIndex, signStatus and
 * countdown fields. Reaching the bottom of the last signing document starts an optional
 * forced-reading countdown and then polling. The step ends through
 * OnElectronicSignListener.onNext, either after a success overlay or after the user confirms the
 * skip dialog.
 */
package com.evletix.life.tpsl_sdk.record.ui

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
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.dialog.WarningDialog
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.extensions.bringToFrontWithVisibility
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.showToast
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.extensions.showWithCondition
import com.evletix.life.tpsl_sdk.record.download.DownloadManager
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.service.ElectronicSignService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.DocItem
import com.evletix.life.tpsl_sdk.service.model.DocShow
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignInfo
import com.evletix.life.tpsl_sdk.service.model.PolicyItem
import com.evletix.life.tpsl_sdk.service.model.SignRequest
import com.evletix.life.tpsl_sdk.service.model.SignedDocs
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.DocException
import com.evletix.life.tpsl_sdk.utils.MESSAGE
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import com.evletix.life.tpsl_sdk.utils.withContextUI
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.PdfFile
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.github.barteksc.pdfviewer.listener.OnShowExtraListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.Job
import okhttp3.RequestBody

/**
 * Acts as its own listener for five PDF viewer interfaces, the download manager and BrowseWebView,
 * so every event lands in this one class and works on the fields below; onPageChanged,
 * onPageScroll and onDownloadProgress are implemented empty.
 */
class ElectronicSignView : LinearLayout, OnDownloadListener, OnPageChangeListener,
    OnPageErrorListener, OnPageScrollListener, OnLoadCompleteListener, OnShowExtraListener, BrowseWebView.WebClientCallback {

    /**
     * Lateinit and read only from click handlers and completion paths such as showSkipDialog and
     * onBrowseSuccess; init never touches it, so setOnElectronicSignListener must run before the
     * user can tap or a step can finish, or Kotlin throws UninitializedPropertyAccessException.
     */
    internal lateinit var listener: OnElectronicSignListener
    internal lateinit var stepItem: StepItem
    private lateinit var docShow: DocShow
    /**
     * Built in init on the main looper; it carries download messages, countdown ticks, delayed
     * skip-button posts and the polling runnables, and several methods clear it wholesale with
     * removeCallbacksAndMessages(null).
     */
    internal lateinit var mainHandler: Handler
    private lateinit var dirPath: String  // 下载文件路径
    internal lateinit var currentFilePath: String  // 展示的文件路径
    private var showGesture: Boolean = true  // 展示手势指导
    private var slide2Bottom: Boolean = false  // 是否下滑到了pdf底部
    /**
     * When true, the next-document or finish button and the QR code stay locked while countDownNum
     * ticks down, with the remaining time measured from readStartTime, which resetParams sets for
     * each document.
     */
    private var forceRead: Boolean = false
    private var readStartTime: Long = 0
    private lateinit var electronicSignInfo: ElectronicSignInfo  // 接收参数
    private var countDownNum: Int = 0  // 倒计时
    private lateinit var shadowPaint: Paint  // 浮层画笔
    private lateinit var textPaint: TextPaint  // 文本画笔
    private lateinit var countDownTextPaint: TextPaint  // 倒计时画笔
    private var clipView: View? = null  // 电子签名二维码点击区域

    internal var docException: Int = 0  // -1-无异常 0-获取url失败 1-下载失败 2-展示失败
    private var isDownloading: Boolean = false  // 是否正在下载
    private var countDownFinish: Boolean = false // 倒计时完成
    private var failReason: String? = null  // 当前环节失败原因
    internal var skipDialog: WarningDialog? = null

    /**
     * Parent passed to launchUI for the document fetch; cancelAll cancels it, and a cancelled Job
     * stays cancelled for good.
     */
    private val job = Job()
    internal lateinit var service: ElectronicSignService
    internal var qrcodeId: String? = null  // 轮询二维码id
    internal var docSignId: String? = null  // 轮询签字接口id
    internal var qrcodeImage: Bitmap? = null  // 保存二维码图片
    internal var firstTimeOfReceiveSignComplete = 0L  // 签名完成回调时间
    private var forceReadDuration = -1  // 强制阅读时长
    internal var needSign: Boolean = true  // 是否需要签名

    internal var signOnSingleDevice = false  // 是否单设备签名
    private var signOnReplay = false  // 是否可签字回放
    internal var trailReplayUrl: String? = null  // 签字回放扫码url
    internal var signAddress: String? = null  // 签字地址
    internal var signOnReplayComplete = true  // 签字回放页面ready
    internal var polling4QRCodeJob: Job? = null
    internal var polling4SignJob: Job? = null // 轮询签字结果
    internal lateinit var recordingNo: String  // 流水号
    internal var signedDocs: ArrayList<SignedDocs>? = null  // 已经签字的文件
    /**
     * Starts at 0; polling4QRCode and polling4Sign set it to 1, and the value 2 switches
     * downloadDoc and handleScroll2Bottom over to the signedDocs list.
     */
    internal var signStatus = 0  // 1-当前签名 2-后签

    /**
     * Kept as a field so onPdfFinished can remove exactly this post by identity; obtainDocsBlock
     * schedules it after 20 s, while the 15 s skip posts in the polling methods are separate
     * lambdas that only removeCallbacksAndMessages(null) clears.
     */
    private var showNextStepRunnable: Runnable = Runnable { handleNextStep(true) }

    companion object {
        private const val SHOW_NEXT_STEP_DELAY: Long = 15000  // 15s后展示跳过
        private const val POLLING_INTERVAL_OF_QR_CODE: Long = 5000  // 获取二维码轮询间隔
        private const val POLLING_INTERVAL_OF_SIGN: Long = 15000  // 多端签名轮询间隔
        /**
         * Both constants are dp margins for bottom detection in onPageScrolled; the larger one
         * applies when the PDF view has a non-zero extraLength, which showDocument sets only when
         * the QR area is appended under the last page.
         */
        private const val SCROLL_FULL: Int = 40  // 未撑满pdf增加的节点
        private const val SCROLL_FULL_2: Int = 124  // 撑满pdf增加的节点
    }

    internal var webView: BrowseWebView? = null  // 材料展示webview
    internal var signWebView: BrowseWebView? = null  // 签名webview
    internal var signOnReplayWebView: BrowseWebView? = null // 签字回放
    internal lateinit var docItems: ArrayList<DocItem>  // 待展示材料list
    /**
     * Index of the next document to fetch: it is incremented after each finished download or HTML
     * document, so it equals the list size while the last document is on screen.
     */
    internal var docIndex: Int = 0  // 待展示材料index

    /**
     * Both constructors defer to init, which inflates the layout and starts fetching documents at
     * once, so building the view already starts network work.
     */
    constructor(
        context: Context, attributeSet: AttributeSet, recordingNo: String,
        stepItem: StepItem, info: ElectronicSignInfo, config: ElectronicSignConfig
    ) : super(context, attributeSet) {
        init(recordingNo, stepItem, info, config)
    }

    constructor(
        context: Context, recordingNo: String, stepItem: StepItem, info: ElectronicSignInfo, config: ElectronicSignConfig
    ) : super(context) {
        init(recordingNo, stepItem, info, config)
    }

    fun setOnElectronicSignListener(listener: OnElectronicSignListener) {
        this.listener = listener
    }

    private fun init(recordingNo: String, stepItem: StepItem, electronicSignInfo: ElectronicSignInfo, config: ElectronicSignConfig) {
        LayoutInflater.from(context).inflate(R.layout.layout_electronic_sign_tpsl, this, true)
        this.recordingNo = recordingNo
        this.stepItem = stepItem
        this.electronicSignInfo = electronicSignInfo
        // The step item must carry a docShow, or the !! throws; needSign taken from it chooses
        // between the read-only flow and the signing flow for the whole lifetime of the view.
        this.docShow = stepItem.docShow!!
        needSign = docShow.needSign
        signOnReplay = config.signOnReplay ?: false
        // 签字回放优选级高于单人签名
        signOnSingleDevice = if (!signOnReplay) config.signOnSingleDevice ?: false else false
        // Without a config, forceReadDuration stays -1, and readTime < forceReadDuration then
        // fails for any non-negative read time, so onPageScrolled leaves countDownNum at 0 and no
        // countdown runs.
        forceRead = config.forceReadConfig?.on ?: false
        forceReadDuration = config.forceReadConfig?.duration ?: -1

        // The paints are created once here and reused on every redraw in showExtraContent:
        // textPaint draws the caption, shadowPaint the translucent overlay on the QR code during
        // the countdown, and countDownTextPaint the remaining seconds.
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = DisplayUtils.dip2px(context, 16f).toFloat()
        textPaint.color = Color.parseColor("#3B3B3B")
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.color = Color.parseColor("#F2FFFFFF")
        countDownTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        countDownTextPaint.style = Paint.Style.FILL
        countDownTextPaint.textSize = DisplayUtils.dip2px(context, 24f).toFloat()
        countDownTextPaint.color = Color.parseColor("#000000")

        service = ServiceManager.instance.createService(ElectronicSignService::class.java)
        // Download callbacks become messages handled here, so view updates run on the main thread
        // whichever thread DownloadManager calls from; a finish message without a String path is
        // dropped.
        mainHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MESSAGE.DOWNLOAD_START -> {  // 下载开始
                        handleDownloadStart()
                    }
                    MESSAGE.DOWNLOAD_FINISH -> {  // 下载完成
                        if (msg.obj != null && msg.obj is String) {
                            handleDownloadFinish(msg.obj as String)
                        }
                    }
                    MESSAGE.DOWNLOAD_FAIL -> {  // 下载失败
                        handleDownloadFail()
                    }
                }
            }
        }
        // PDFs are stored in a pdfFiles folder under the app's external files directory;
        // createPdfFilePath names each file by the current time in milliseconds.
        dirPath = "${context.getExternalFilesDir("")}/pdfFiles"
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        initWidget()
        obtainDocs()
    }

    // 初始化控件
    private fun initWidget() {
        findViewById<TextView>(R.id.tv_electronic_sign_title_tpsl).text = "${stepItem.stepName} (${electronicSignInfo.stepIndex})"
        findViewById<TextView>(R.id.tv_electronic_sign_content_tpsl).text = "${stepItem.talkContent}${stepItem.question}"
        findViewById<ImageView>(R.id.iv_electronic_sign_close_tpsl).setOnClickListener {
            listener.onClose()
        }
        findViewById<TextView>(R.id.tv_next_step_tpsl).setOnClickListener {
            showSkipDialog()
        }
        // In read-only HTML mode, docIndex already points at the next page because onPdfFinished
        // incremented it, so the button loads that URL into the existing web view. Otherwise it
        // downloads the next PDF, unless a download is already running, which absorbs double taps.
        findViewById<TextView>(R.id.tv_next_doc_tpsl).setOnClickListener {
            if (!needSign && webView != null && docIndex < docItems.size) {
                webView?.loadUrl(docItems[docIndex].docUrl)
                return@setOnClickListener
            }
            if (isDownloading) return@setOnClickListener
            downloadDoc()
        }
        // The button hides itself first, so a second tap cannot start onBrowseSuccess again while
        // its one-second delay runs.
        findViewById<TextView>(R.id.tv_sign_finish_tpsl).setOnClickListener {
            findViewById<TextView>(R.id.tv_sign_finish_tpsl).showVisibility(false)
            onBrowseSuccess()
        }
        // The retry matches the last recorded failure. OBTAIN refetches the list from the first
        // document. DOWNLOAD repeats the download at the current docIndex, which only moves on
        // success. RENDER reopens currentFilePath, set by handleDownloadFinish.
        findViewById<TextView>(R.id.tv_reload_tpsl).setOnClickListener {
            when (docException) {
                DocException.OBTAIN -> {
                    obtainDocs()
                }
                DocException.DOWNLOAD -> {
                    downloadDoc()
                }
                DocException.RENDER -> {
                    showDocument(currentFilePath)
                }
            }
        }
        // Toggles the replay QR panel; the image shown is qrcodeImage, the same bitmap drawn under
        // the last PDF.
        findViewById<ImageView>(R.id.iv_sign_track_scan_tpsl).setOnClickListener {
            val llSignTrackScan = findViewById<LinearLayout>(R.id.ll_sign_track_scan_tpsl)
            if (llSignTrackScan.visibility == View.VISIBLE) {
                hideSignOnReplayQrCodeView()
            } else {
                showSignOnReplayQrCodeView()
            }
        }
        // The view starts with the skip button hidden and failReason null.
        handleNextStep(false)
    }

    /**
     * Tears down everything this view started: the fetch coroutine, both polling jobs, downloads,
     * all three web views (each detached from rl_doc_root_tpsl before onDestroy) and every pending
     * post on mainHandler, so no countdown tick or skip post fires afterwards.
     */
    fun cancelAll() {
        job.cancel()
        polling4QRCodeJob?.cancel()
        polling4SignJob?.cancel()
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
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Besides cancelling the job, this clears every pending post on mainHandler, including
     * countdown ticks, skip-button posts and download messages, not only the QR polling runnable.
     */
    internal fun cancelPolling4QRCode() {
        polling4QRCodeJob?.cancel()
        polling4QRCodeJob = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Clears the handler wholesale in the same way as cancelPolling4QRCode.
     */
    internal fun cancelPolling4Sign() {
        polling4SignJob?.cancel()
        polling4SignJob = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    // 处理下一步显示
    internal fun handleNextStep(show: Boolean) {
        // failReason is set only while the skip button is visible and is reset to null when it
        // hides. The text depends on the mode: read-only gives browse_fail, signStatus 1 gives
        // sign_fail, 2 gives later_sign_fail, and 0 (polling not yet started) gives pre_sign_fail.
        findViewById<TextView>(R.id.tv_next_step_tpsl).showVisibility(show)
        failReason = if (show) {
            when {
                !needSign -> {
                    resources.getString(R.string.browse_fail_tpsl)
                }
                signStatus == 1 -> {
                    resources.getString(R.string.sign_fail_tpsl)
                }
                signStatus == 2 -> {
                    resources.getString(R.string.later_sign_fail_tpsl)
                }
                else -> {
                    resources.getString(R.string.pre_sign_fail_tpsl)
                }
            }
        } else null
    }

    /**
     * Overrides the text chosen by handleNextStep; any later handleNextStep call replaces it
     * again.
     */
    fun setFailReason(failReason: String) {
        this.failReason = failReason
    }

    /**
     * Builds the dialog once and reuses it on later calls. Confirming tears everything down and
     * reports the step as failed with the current failReason and no signed documents; the last
     * argument tells the caller whether signing had begun (signStatus 1).
     */
    fun showSkipDialog() {
        if (skipDialog == null) {
            skipDialog = WarningDialog.Builder()
                .setContext(context)
                .setWarningText("环节未完成")
                .setQuestionText("是否退出")
                .setIsConfirmSelected(false)
                .setOnCancelListener {
                    skipDialog!!.dismiss()
                }
                .setOnConfirmListener {
                    cancelAll()
                    skipDialog!!.dismiss()
                    listener.onNext(false, needSign, failReason, null, signStatus == 1)
                }.build()
            skipDialog!!.setCanceledOnTouchOutside(false)
        }
        skipDialog?.show()
    }

    // 签字回放扫码按钮
    internal fun showSignOnReplayQrCodeBtn() {
        findViewById<ImageView>(R.id.iv_sign_track_scan_tpsl).visibility = View.VISIBLE
    }

    internal fun hideSignOnReplayQrCodeBtn() {
        findViewById<ImageView>(R.id.iv_sign_track_scan_tpsl).visibility = View.GONE
    }

    private fun showSignOnReplayQrCodeView() {
        findViewById<LinearLayout>(R.id.ll_sign_track_scan_tpsl).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_sign_track_scan_qrcode_tpsl).setImageBitmap(qrcodeImage)
    }

    internal fun hideSignOnReplayQrCodeView() {
        findViewById<LinearLayout>(R.id.ll_sign_track_scan_tpsl).visibility = View.GONE
    }

    /**
     * Replay needs both the config flag and a non-empty trailReplayUrl, which obtainQrCodeBlock
     * fills from the QR response, so this returns false until that call has succeeded.
     */
    internal fun isSignOnReplay(): Boolean {
        return signOnReplay && !trailReplayUrl.isNullOrEmpty()
    }

    // 获取材料地址
    private fun obtainDocs() {
        docIndex = 0  // a list fetched again (e.g. after an expired QR code) is shown from its first document
        // The loading overlay stays up until a download message or an error path hides it.
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).bringToFrontWithVisibility()
        launchUI(job) { obtainDocsBlock() }
    }

    /**
     * The view itself is the listener, so results come back through onDownloadStart,
     * onDownloadFinish and onDownloadFail.
     */
    internal fun download(url: String, filePath: String) {
        DownloadManager.instance.download(url, filePath, this@ElectronicSignView)
    }

    // 下载材料
    private fun downloadDoc() {
        // In later-sign mode (signStatus 2) the URL comes from signedDocs, otherwise from
        // docItems; when docIndex is past the end of the chosen list, nothing is downloaded.
        if (needSign && signStatus == 2) {  // 下载签名列表
            if (signedDocs != null && docIndex < signedDocs!!.size) {
                download(signedDocs!![docIndex].docUrl, createPdfFilePath())
            }
        } else {  // 下载材料列表
            if (docIndex < docItems.size) {
                download(docItems[docIndex].docUrl, createPdfFilePath())
            }
        }
    }

    // 网络错误或下载失败或打开文件失败
    internal fun handleException(docException: Int = -1) {
        // The default -1 means no error: the error panel hides and the PDF view shows again. Any
        // other code sets the retry label, shows the panel, hides the PDF view and may show the
        // skip button.
        this.docException = docException
        val showException = docException != -1
        findViewById<TextView>(R.id.tv_reload_tpsl).text = when (docException) {
            DocException.DOWNLOAD -> "点击重新下载文件"
            DocException.RENDER -> "点击重新打开文件"
            DocException.OBTAIN -> "点击重新获取文件"
            else -> ""
        }
        findViewById<RelativeLayout>(R.id.rl_exception_tpsl).showVisibility(showException)
        // With blockOnFailure null or any value other than "Y", the skip button follows the error
        // state; "Y" keeps it hidden even on error. With no error the call is
        // handleNextStep(false), which also hides a skip button that a timed post had shown.
        handleNextStep(if (stepItem.blockOnFailure != null) {
            showException && stepItem.blockOnFailure != "Y"
        } else showException)
        if (!showException) {  // 展示文件显示pdfView，否则显示异常响应部分
            if (findViewById<PDFView>(R.id.pdfview_tpsl).visibility != View.VISIBLE) {  // 再次加载
                findViewById<PDFView>(R.id.pdfview_tpsl).showVisibility()
            }
        } else {
            findViewById<PDFView>(R.id.pdfview_tpsl).showVisibility(false)
        }
    }

    internal fun createPdfFilePath() = "${dirPath}/${System.currentTimeMillis()}.pdf"

    // 创建获取二维码请求
    internal fun createQRCodeRequest(): RequestBody {
        // Agent and vice-agent fields fall back to empty strings when Configs has none.
        // docShow.signers must be non-null, or the !! throws before any request is built. The raw
        // signOnReplay config flag is sent, not isSignOnReplay().
        val policyItem = PolicyItem(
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
        )
        val signRequest = SignRequest(
            docShow.docCategory,
            docShow.docNums,
            policyItem,
            docShow.signers!!,
            recordingNo,
            signOnReplay
        )

        return RequestUtils.createRequest(signRequest)
    }

    /**
     * Moves the blocking QR call onto the common pool; obtainQrCodeBlock switches back with
     * withContextUI for all view work.
     */
    internal suspend fun obtainQRCode() = withContextCommonPool { obtainQrCodeBlock() }

    private fun polling4QRCode() {
        // Marks signing as started. When the step does not block on failure (blockOnFailure null
        // or "N"), the skip button appears 15 s later; the first QR poll runs after 5 s.
        polling4QRCodeJob = Job()
        signStatus = 1
        if (stepItem.blockOnFailure == null || stepItem.blockOnFailure == "N") {  // 没有阻塞等待一段时间后有"跳过"环节
            mainHandler.postDelayed({ handleNextStep(true) }, SHOW_NEXT_STEP_DELAY)  // 15s后展示跳过
        }
        // 5秒轮询
        val polling4QRCodeRunnable = PollingQRCodeRunnable(this@ElectronicSignView)
        mainHandler.postDelayed(polling4QRCodeRunnable, POLLING_INTERVAL_OF_QR_CODE)
    }

    internal fun polling4Sign() {
        polling4SignJob = Job()
        signStatus = 1
        // When neither single-device nor replay signing applies, every pending post is wiped
        // first, including the 15 s skip post queued by polling4QRCode, so no skip button appears
        // later. Otherwise a fresh 15 s skip post is queued when the step does not block. The
        // first sign poll runs after 15 s.
        if (!signOnSingleDevice && !isSignOnReplay()) {
            mainHandler.removeCallbacksAndMessages(null) // 非单设备签名且非签字回放时清除
        } else if (stepItem.blockOnFailure == null || stepItem.blockOnFailure == "N") {  // 没有阻塞等待一段时间后有"跳过"环节
            mainHandler.postDelayed({ handleNextStep(true) }, SHOW_NEXT_STEP_DELAY)  // 15s后展示"无法签名"
        }
        firstTimeOfReceiveSignComplete = 0L
        val polling4SignRunnable = PollingSignRunnable(this@ElectronicSignView)
        mainHandler.postDelayed(polling4SignRunnable, POLLING_INTERVAL_OF_SIGN)
    }

    /**
     * The overlay is shown only if it is hidden; isDownloading blocks the next-document button
     * until finish or fail clears it.
     */
    private fun handleDownloadStart() {
        if (findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).visibility != View.VISIBLE) {
            findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).visibility = View.VISIBLE
        }
        isDownloading = true
        Log.d("download_docs", "download start")
    }

    private fun handleDownloadFail() {
        // Messages can arrive after the view has left the window; failure handling is skipped in
        // that case.
        if (!this@ElectronicSignView.isAttachedToWindow) {  // detach时候不执行
            return
        }
        isDownloading = false
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
        handleException(DocException.DOWNLOAD)
        Log.d("download_docs", "download fail")
    }

    private fun handleDownloadFinish(filePath: String) {
        // The order matters. currentFilePath is kept for a RENDER retry, handleException() clears
        // any earlier error, and docIndex rises before showDocument so its last-document test sees
        // the new count. Example: with two docItems, finishing the second download makes docIndex
        // 2, equal to the size, so the QR area is reserved.
        currentFilePath = filePath
        isDownloading = false
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
        handleException()
        docIndex++
        findViewById<TextView>(R.id.tv_next_doc_tpsl).showVisibility(false)
        showDocument(filePath)
    }

    private fun showDocument(filePath: String) {
        // Reset so the gesture hint hides on the first real scroll of the new file.
        showGesture = true
        val file = File(filePath)
        // The PDF view reports load, scrolling, errors and extra-content drawing back to this
        // class. The 300 dp extra area is reserved only when signing now (signStatus not 2) and
        // the last docItems entry is showing. It holds the 192 dp QR code, drawn 20 dp down, and
        // the caption at 212 dp, both drawn in showExtraContent.
        findViewById<PDFView>(R.id.pdfview_tpsl).fromFile(file)
            .defaultPage(0)
            .onPageChange(this@ElectronicSignView)
            .scrollHandle(DefaultScrollHandle(context))
            .enableAnnotationRendering(true)
            .onLoad(this@ElectronicSignView)
            .onPageScroll(this@ElectronicSignView)
            .onShowExtraContent(this@ElectronicSignView)
            .extraLength(if (needSign && signStatus != 2 && docIndex == docItems.size) {  // 最后一份材料下方留出二维码区域
                DisplayUtils.dip2px(context, 300f)
            } else {
                0
            })
            .spacing(10)
            .onPageError(this@ElectronicSignView)
            .load()
    }

    // 当文档滑到底部
    private fun handleScroll2Bottom() {
        // Runs once per PDF through the slide2Bottom latch, or from the web view. Read-only mode
        // offers the finish button after the last document, otherwise the next-document button.
        // Later-sign mode makes the same choice against signedDocs. When signing now, any document
        // but the last gets the next-document button, and the last starts the QR countdown, which
        // leads to polling.
        if (!needSign) {  // 可以翻页
            if (docIndex >= docItems.size) {
                findViewById<TextView>(R.id.tv_sign_finish_tpsl)
                    .showWithCondition(true, "确认阅读完成", webView != null)
                startCountDown(findViewById(R.id.tv_sign_finish_tpsl), "确认阅读完成")
            } else {
                findViewById<TextView>(R.id.tv_next_doc_tpsl).showWithCondition(true, null, webView != null)
                startCountDown(findViewById(R.id.tv_next_doc_tpsl), "查阅下一份")
            }
        } else {
            if (signStatus == 2) {
                if (signedDocs != null && docIndex == signedDocs!!.size) {  // 签名列表
                    findViewById<TextView>(R.id.tv_sign_finish_tpsl).showWithCondition(true, "确认签署完成")
                    startCountDown(findViewById(R.id.tv_sign_finish_tpsl), "确认签署完成")
                    return
                }
                findViewById<TextView>(R.id.tv_next_doc_tpsl).showWithCondition(true)
                startCountDown(findViewById(R.id.tv_next_doc_tpsl), "查阅下一份")
            } else if (docIndex != docItems.size) {  // 材料列表
                findViewById<TextView>(R.id.tv_next_doc_tpsl).showWithCondition(true)
                startCountDown(findViewById(R.id.tv_next_doc_tpsl), "查阅下一份")
            } else {
                startQrCodeCountDown()
            }
        }
    }

    // 倒计时
    @SuppressLint("SetTextI18n")
    private fun startCountDown(tv: TextView, text: String) {
        // Worked example: countDownNum 3 shows "(3)" and locks the button; the ticks at 1 s and 2
        // s show (2) and (1); the tick at 3 s finds 1, restores the plain text and unlocks the
        // button. countDownNum is left at 1, not 0. Without forced reading, or with a count of 0,
        // the button unlocks at once.
        if (forceRead && countDownNum > 0) {
            tv.text = "$text($countDownNum)"
            tv.setClickState(false)
            val countDownRunnable = object : Runnable {
                override fun run() {
                    if (countDownNum <= 1) {
                        tv.text = text
                        tv.setClickState(true)
                    } else {
                        countDownNum--
                        tv.text = "$text($countDownNum)"
                        mainHandler.postDelayed(this, 1000)
                    }
                }
            }
            mainHandler.postDelayed(countDownRunnable, 1000)
        } else {
            tv.setClickState(true)
        }
    }

    /**
     * Ticks like startCountDown, but the number is drawn over the QR code, so each tick only
     * invalidates the PDF view to make showExtraContent redraw. At the end, countDownFinish
     * removes the overlay, lets clipView open the sign page, and polling starts.
     */
    private fun startQrCodeCountDown() {
        if (forceRead && countDownNum > 0) {
            findViewById<PDFView>(R.id.pdfview_tpsl)?.invalidate()
            val countDownRunnable = object : Runnable {
                override fun run() {
                    if (countDownNum <= 1) {
                        countDownFinish = true
                        findViewById<PDFView>(R.id.pdfview_tpsl)?.invalidate()
                        handlePolling()
                    } else {
                        countDownNum--
                        findViewById<PDFView>(R.id.pdfview_tpsl)?.invalidate()
                        mainHandler.postDelayed(this, 1000)
                    }
                }
            }
            mainHandler.postDelayed(countDownRunnable, 1000)
        } else {
            countDownFinish = true
            findViewById<PDFView>(R.id.pdfview_tpsl)?.invalidate()
            handlePolling()
        }
    }

    /**
     * The multi-device flow polls for the QR scan first. The single-device flow hides the skip
     * button and goes straight to sign polling, because the signer taps clipView on this device
     * instead of scanning.
     */
    private fun handlePolling() {
        if (!signOnSingleDevice) {
            polling4QRCode()
        } else {
            handleNextStep(false)
            polling4Sign()
        }
    }

    /**
     * Created with the application context and stacked over the PDF area; its WebClientCallback
     * events report back to this class.
     */
    internal fun showHtml() {
        webView = BrowseWebView(context.applicationContext, false)
        webView?.setWebClientCallback(this@ElectronicSignView)
        findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).addView(webView, MATCH_PARENT)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.d("electronic_view", "webView onPageStarted")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Log.d("electronic_view", "webView onPageFinished")
        // Hides the loading overlay that obtainDocs raised once any page finishes loading.
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).bringToFrontWithVisibility(false)
    }

    override fun onPdfFinished(message: String?) {
        Log.d("electronic_view", "webView onPdfFinished")
        // The work is posted to the main thread. docIndex++ moves on to the next HTML document,
        // resetParams restarts the reading clock, the skip button hides, and the pending 20 s
        // showNextStepRunnable is dropped.
        mainHandler.post {
            docIndex++
            resetParams()
            findViewById<LinearLayout>(R.id.ll_gif_gesture_tpsl).bringToFrontWithVisibility()
            handleNextStep(false)
            mainHandler.removeCallbacks(showNextStepRunnable)
            webView?.setPdfFinished(true)
        }
    }

    override fun onScroll2Bottom() {
        Log.d("electronic_view", "webView scroll2bottom")
        // The web view's bottom signal goes through the same decision as the PDF path, but
        // countDownNum is not recomputed here.
        handleScroll2Bottom()
    }

    override fun onPageClosed() {
        // Only the sign web view is removed and destroyed; nulling it lets a later tap on clipView
        // open a fresh one through openSignWebView.
        mainHandler.post {
            if (signWebView != null) {
                findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).removeView(signWebView)
            }
            signWebView?.onDestroy()
            signWebView = null
        }
    }

    /**
     * Tells the sign page that it runs on Android; JsEnvironmentCallback ignores the returned
     * value.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onJsEnvironment() {
        mainHandler.post {
            signWebView?.evaluateJavascript("javascript:appPlatform({\"platform\":\"android\"})", JsEnvironmentCallback)
        }
    }

    override fun signReplayDone() {
        signOnReplayComplete = true
    }

    override fun onPageStartScroll() {
        Log.d("electronic_view", "webView onPageScroll")
        findViewById<LinearLayout>(R.id.ll_gif_gesture_tpsl).bringToFrontWithVisibility(false)
    }

    /**
     * Returns true so the WebView never navigates on its own: a BrowseWebView gets
     * loadRedirectUrl, and any other WebView is given the URL directly.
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
     * A load error is treated as an OBTAIN failure, so the reload button fetches the document list
     * again from its first document.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Log.d("electronic_view", "webView onReceivedError, errorCode = $errorCode")
        showToast(context, "webView onReceivedError, errorCode = $errorCode")
        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).bringToFrontWithVisibility(false)
        findViewById<RelativeLayout>(R.id.rl_exception_tpsl).bringToFrontWithVisibility()
        handleException(DocException.OBTAIN)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        Log.d("electronic_view", "webView onReceivedSslError")
        // Calling cancel on the SslErrorHandler aborts the load, so the page is not shown.
        handler?.cancel()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onPageError(page: Int, t: Throwable?) {
        if (!this@ElectronicSignView.isAttachedToWindow) {  // detach时候不执行
            return
        }
        // Any page render error marks the whole file as failed; the retry reopens currentFilePath.
        handleException(DocException.RENDER)
    }

    override fun onPageScrolled(page: Int, positionOffset: Float) {
        // Callbacks with a zero offset are ignored. The margin is dip2px of 124 or 40 times the
        // zoom; for example, at zoom 1.5 with no extra area it is 1.5 × dip2px(40). total2now is
        // the document length plus the current Y offset minus the view height, and once it falls
        // within the margin the bottom counts as reached.
        if (positionOffset == 0f) {
            return
        }
        if (showGesture) {
            findViewById<LinearLayout>(R.id.ll_gif_gesture_tpsl).showVisibility(false)
            showGesture = false
        }
        // 计算距离compressLength 与 total height and currentYPos的长度关系
        val compressLength = ((if (findViewById<PDFView>(R.id.pdfview_tpsl).extraLength > 0) {
            DisplayUtils.dip2px(context, SCROLL_FULL_2.toFloat())
        } else {
            DisplayUtils.dip2px(context, SCROLL_FULL.toFloat())
        }) * findViewById<PDFView>(R.id.pdfview_tpsl).zoom).toInt()
        val currentLength = findViewById<PDFView>(R.id.pdfview_tpsl).docLength + findViewById<PDFView>(R.id.pdfview_tpsl).currentYOffset
        val total2now = currentLength - findViewById<PDFView>(R.id.pdfview_tpsl).height
        if (total2now <= compressLength) {  // 当文档滑动到底部
            // The slide2Bottom latch makes this block run once per document. Example:
            // forceReadDuration 30 with 12 s of reading gives countDownNum 18; 30 s or more of
            // reading leaves it at 0 from resetParams, so no countdown runs.
            if (!slide2Bottom) {
                slide2Bottom = true
                val readTime = ((System.currentTimeMillis() - readStartTime) / 1000)//秒
                if (readTime < forceReadDuration) {
                    countDownNum = forceReadDuration - readTime.toInt()//秒
                    if (countDownNum <= 0) {
                        countDownNum = 0
                    }
                }
                handleScroll2Bottom()
            }
            // The tap area is visible only while the bottom of the document, where the QR code is
            // drawn, is on screen.
            if (clipView != null) {
                clipView!!.showVisibility()
            }
        } else {  // 滑动没有到底部
            if (clipView != null) {
                clipView!!.showVisibility(false)
            }
        }
    }

    override fun onPageChanged(page: Int, pageCount: Int) {
    }

    override fun onPageScroll(offset: Int) {
    }

    override fun showExtraContent(canvas: Canvas?, pdfFile: PdfFile?) {
        // Nothing is drawn until obtainQrCodeBlock has produced the bitmap. The QR code is scaled
        // into a 192 dp square, centred horizontally and placed 20 dp from the top of the canvas.
        if (qrcodeImage == null) {
            return
        }
        // 展示二维码
        val spaceX = (findViewById<PDFView>(R.id.pdfview_tpsl).width - DisplayUtils.dip2px(context, 192f)) / 2
        val spaceY = DisplayUtils.dip2px(context, 20f)
        val spaceEndX = spaceX + DisplayUtils.dip2px(context, 192f)
        val spaceEndY = spaceY + DisplayUtils.dip2px(context, 192f)
        canvas?.drawBitmap(
            qrcodeImage!!,
            Rect(0, 0, qrcodeImage!!.width, qrcodeImage!!.height),
            Rect(spaceX, spaceY, spaceEndX, spaceEndY),
            Paint(Paint.ANTI_ALIAS_FLAG)
        )
        // 倒计时未结束，添加遮罩和倒计时样式
        if (forceRead && !countDownFinish && countDownNum > 0) {
            // The overlay and the number appear only while forced reading is running;
            // countDownFinish, set by startQrCodeCountDown, removes them.
            canvas?.drawRect(Rect(spaceX, spaceY, spaceEndX, spaceEndY), shadowPaint)
            val countDownWidth = countDownTextPaint.measureText(countDownNum.toString())
            canvas?.drawText(
                countDownNum.toString(),
                (findViewById<PDFView>(R.id.pdfview_tpsl).width - countDownWidth) / 2,
                spaceY + DisplayUtils.dip2px(context, 192f) / 2f,
                countDownTextPaint
            )
        }

        val signerNames = arrayListOf<String>()
        docShow.signers?.forEach {
            signerNames.add(it.person.name)
        }
        // Exactly one signer uses that signer's name; none or several fall back to the generic
        // "客户".
        val name = if (signerNames.size == 1) signerNames[0] else "客户"
        // 展示二维码下方描述
        val topText =
            "请${name}阅读完成后，${if (signOnSingleDevice) "点击或扫描二维码" else "扫码"}签字确认。"
        val textWidth = textPaint.measureText(topText)
        val sp = SpannableString(topText)
        // This span covers the name, indices 1 to name.length. For a two-character name, "点击" sits
        // at indices 9 and 10, so name.length + 7 to name.length + 9 (end exclusive) colours
        // exactly those two characters; the arithmetic depends on the fixed wording of topText.
        sp.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF882C")),
            1,
            name.length + 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        if (signOnSingleDevice) {  // 高亮"点击"
            sp.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF882C")),
                name.length + 7,
                name.length + 9,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // 特殊处理：当文档宽度较小时，会导致居中后左边界小于0,出现换行
        val startX = if (findViewById<PDFView>(R.id.pdfview_tpsl).width - textWidth < 0) {
            0f
        } else {
            findViewById<PDFView>(R.id.pdfview_tpsl).width / 2f - textWidth / 2f
        }
        // 212 dp is the 20 dp top gap plus the 192 dp QR square, so the caption starts just under
        // the code.
        canvas?.translate(startX, DisplayUtils.dip2px(context, 212f).toFloat())
        // A caption wider than the PDF view starts at x 0 and is centred and wrapped within the
        // canvas width; otherwise startX already centres it and it is laid out left-aligned.
        val staticLayout =
            StaticLayout(
                sp,
                textPaint,
                canvas!!.width,
                if (findViewById<PDFView>(R.id.pdfview_tpsl).width - textWidth < 0) {
                    Layout.Alignment.ALIGN_CENTER
                } else {
                    Layout.Alignment.ALIGN_NORMAL
                },
                1f,
                0f,
                false
            )
        staticLayout.draw(canvas)
    }

    // 获取材料名称
    private fun getDocCategoryName(): String {
        // Maps the docShow.docCategory codes to localized names; any unknown code falls back to
        // doc_name_default_tpsl.
        return when (docShow.docCategory) {
            "INSUR_LIAB" -> resources.getString(R.string.insur_liab_tpsl)
            "INSUR_PLAN" -> resources.getString(R.string.insur_plan_tpsl)
            "ESCP_CLAUSE" -> resources.getString(R.string.escp_clause_tpsl)
            "RISK_SPEC" -> resources.getString(R.string.risk_spec_tpsl)
            "EXEMPT_DOC_SH" -> resources.getString(R.string.exempt_doc_sh_tpsl)
            "APPLY_NOTICE" -> resources.getString(R.string.apply_notice_tpsl)
            "INSUR_CLAUSE" -> resources.getString(R.string.insur_clause_tpsl)
            "HLTH_NOTICE" -> resources.getString(R.string.hlth_notice_tpsl)
            "APPLY_CONFIRM" -> resources.getString(R.string.apply_confirm_tpsl)
            else -> resources.getString(R.string.doc_name_default_tpsl)
        }
    }

    // 阅读或签字完成
    private fun onBrowseSuccess() {
        // Shows the success overlay for one second, then tears everything down and reports success
        // with signedDocs, which may be null, and whether signing had begun.
        findViewById<RelativeLayout>(R.id.rl_browse_success_tpsl).bringToFrontWithVisibility()
        findViewById<TextView>(R.id.tv_next_step_tpsl).visibility = View.GONE
        findViewById<TextView>(R.id.tv_browse_success_tpsl).text = if (!needSign) "阅读完成" else "签名完成"
        mainHandler.postDelayed({
            findViewById<RelativeLayout>(R.id.rl_browse_success_tpsl).visibility = View.GONE
            cancelAll()
            listener.onNext(true, needSign, null, signedDocs, signStatus == 1)
        }, 1000)
    }

    private fun openSignWebView() {
        // Skipped in later-sign mode, and at most one sign web view exists at a time. It loads
        // signAddress, the content encoded in the QR code.
        if (signStatus == 2 || signWebView != null) {
            return
        }
        signWebView = BrowseWebView(context.applicationContext, true)
        signWebView?.setWebClientCallback(this@ElectronicSignView)
        findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl).addView(signWebView, MATCH_PARENT)
        signWebView?.loadUrl(signAddress)
    }

    /**
     * Called for each loaded PDF and each finished HTML document; it clears the bottom latch and
     * the countdown state and restarts the reading clock.
     */
    private fun resetParams() {
        slide2Bottom = false
        readStartTime = System.currentTimeMillis()  // 滑动初始时间
        countDownNum = 0
        countDownFinish = false
    }

    override fun loadComplete(nbPages: Int) {
        // Each loaded PDF shows the gesture hint, resets the reading state and clears any error.
        // For single-device signing on the last docItems entry, a 192 × 200 dp tap target is added
        // at the bottom centre with a 50 dp bottom margin, hidden until onPageScrolled sees the
        // bottom.
        findViewById<LinearLayout>(R.id.ll_gif_gesture_tpsl).showVisibility()
        resetParams()
        handleException()
        if (signOnSingleDevice && needSign && signStatus != 2) {  // 当前签名 材料翻阅完成
            if (docIndex == docItems.size) {
                clipView = View(context)
                findViewById<PDFView>(R.id.pdfview_tpsl).addView(
                    clipView,
                    RelativeLayout.LayoutParams(
                        DisplayUtils.dip2px(context, 192f), DisplayUtils.dip2px(context, 200f)
                    )
                        .apply {
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            addRule(RelativeLayout.CENTER_HORIZONTAL)
                            setMargins(0, 0, 0, DisplayUtils.dip2px(context, 50f))
                        })
                clipView?.setOnClickListener {
                    // Taps work only without forced reading, or after its countdown has finished.
                    if (!forceRead || forceRead && countDownFinish) {  // 强制阅读完成或非强制阅读
                        openSignWebView()
                    }
                }
                clipView?.showVisibility(false)
            }
        }
    }

    override fun onDownloadStart() {
        // These listener methods only post messages; mainHandler does the actual work.
        mainHandler.sendEmptyMessage(MESSAGE.DOWNLOAD_START)
    }

    override fun onDownloadFinish(filePath: String) {
        val msg = Message.obtain()
        msg.what = MESSAGE.DOWNLOAD_FINISH
        msg.obj = filePath
        mainHandler.sendMessage(msg)
    }

    override fun onDownloadFail(
        errorMessage: String,
        url: String
    ) {
        Log.d("electronic_view", errorMessage)
        mainHandler.sendEmptyMessage(MESSAGE.DOWNLOAD_FAIL)
    }

    override fun onDownloadProgress(progress: Int) {
    }

    interface OnElectronicSignListener {
        fun onClose()  // 关闭签名Dialog
        /**
         * onNext receives success, whether signing was required, a failure text (null on success),
         * the signed documents, and whether signing had begun (signStatus 1).
         */
        fun onNext(
            success: Boolean,
            needDocSign: Boolean,
            failReason: String?,
            signedDocs: ArrayList<SignedDocs>?,
            isSigning: Boolean
        )  // 阅读或签名结束回调
        fun onSigned()  // 签名成功
        fun onQRCodeScanned(bitmap: Bitmap, showNextStep: Boolean)
    }

    private suspend fun obtainDocsBlock() {
        // blockingFirst runs on the common pool through withContextCommonPool, and the rest runs
        // in the launchUI coroutine. An empty list, an unsuccessful response or any thrown error
        // all end in the OBTAIN error state with the loading overlay hidden.
        try {
            val response = withContextCommonPool {
                service.obtainDocument(
                    docShow.docCategory,
                    StringUtils.policyNum2Str(docShow.docNums, "|"),
                    Configs.agentInfo.orgCode,
                    Configs.agentInfo.agentCode,
                    Configs.agentInfo.agentType,
                    electronicSignInfo.recordType,
                    electronicSignInfo.busiNums,
                    recordingNo
                ).blockingFirst()
            }

            if (response.isSuccess && response.data != null) {
                val ds = response.data.dataItems
                if (ds.isNullOrEmpty()) {
                    findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
                    handleException(DocException.OBTAIN)
                    return
                }
                handleException()
                docItems = ds

                // In the read-only flow, only the PDF and HTML docType values have a branch. HTML
                // loads into the web view after 300 ms, and the skip button is scheduled 20 s
                // later unless onPdfFinished removes it first.
                if (!needSign) {
                    // 按 docType 加载文档
                    when (docItems[docIndex].docType) {
                        "PDF" -> {
                            download(docItems[docIndex].docUrl, createPdfFilePath())
                        }
                        "HTML" -> {
                            mainHandler.postDelayed( {
                                if (webView == null) {
                                    showHtml()
                                }
                                webView?.loadUrl(docItems[docIndex].docUrl)
                                mainHandler.postDelayed(showNextStepRunnable, 20000)
                            }, 300)
                        }
                    }
                    return
                }

                // In the signing flow, the QR code is fetched before the first PDF, so the bitmap
                // exists by the time the last page can be reached.
                obtainQRCode()
                return
            }

            findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
            handleException(DocException.OBTAIN)
        } catch (e: Throwable) {
            findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
            handleException(DocException.OBTAIN)
        }
    }

    private suspend fun obtainQrCodeBlock() {
        // Runs inside withContextCommonPool through obtainQRCode. On success it stores the replay
        // URL, the sign and QR ids and the sign page address, renders a QR bitmap of dip2px(192)
        // square, the size showExtraContent draws, and downloads docItems[docIndex].
        try {
            val response = service
                .obtainQRCode(createQRCodeRequest())
                .blockingFirst()

            withContextUI {
                if (response.isSuccess && response.data != null) {
                    handleException()
                    trailReplayUrl = response.data.trailReplayUrl
                    docSignId = response.data.docsignId
                    qrcodeId = response.data.qrcode.qrcodeId
                    signAddress = response.data.qrcode.qrcodeContent
                    qrcodeImage = BitmapUtils.generateQRImage(
                        response.data.qrcode.qrcodeContent,
                        DisplayUtils.dip2px(context, 192.0f),
                        DisplayUtils.dip2px(context, 192.0f)
                    )

                    // A null bitmap is treated as a failed fetch, so no PDF is downloaded.
                    if (qrcodeImage == null) {
                        showToast(context, "二维码生成失败")
                        findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
                        handleException(DocException.OBTAIN)
                        return@withContextUI
                    }

                    download(docItems[docIndex].docUrl, createPdfFilePath())
                } else {
                    findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
                    handleException(DocException.OBTAIN)
                }
            }
        } catch (e: Throwable) {
            withContextUI {
                findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
                handleException(DocException.OBTAIN)
            }
        }
    }

    /**
     * A shared no-op receiver for the result of evaluateJavascript.
     */
    private object JsEnvironmentCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) { }
    }
}
