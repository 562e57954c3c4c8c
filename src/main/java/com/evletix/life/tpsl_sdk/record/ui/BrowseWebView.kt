/*
 * Wraps a WebView that shows a document page and forwards page-load, error and JavaScript-bridge
 * events to one WebClientCallback while tracking scroll progress. The singleSign flag, fixed at
 * construction, picks which bridge object is exposed as ANDROID. When set, it also turns off
 * scroll tracking and the start, finish and error callbacks. Scroll progress is reported only
 * after setPdfFinished(true). loadUrl clears the one-shot flags, so each new page again reports
 * its first start, finish, first scroll and bottom once.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.math.abs

internal class BrowseWebView : WebView {

    /**
     * These are one-shot guards: each is set when its callback fires and cleared by loadUrl.
     */
    private var loadingStarted = false
    private var loadingFinished = false
    private var scroll2Bottom = false
    private var enableDrag = true
    private var pdfFinished = false
    private var hasScroll = false
    private var singleSign = false
    private var callback: WebClientCallback? = null

    constructor(context: Context, attrs: AttributeSet, singleSign: Boolean) : super(
        context, attrs
    ) {
        this.singleSign = singleSign
        init()
    }

    constructor(context: Context, singleSign: Boolean) : super(context) {
        this.singleSign = singleSign
        init()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun init() {
        settings.apply {
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            loadsImagesAutomatically = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            allowFileAccess = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //为了兼容https域名下的页面 可以加载http域名下的图片等资源
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }

        // Only one bridge is registered under ANDROID. Page scripts see either pdfFinish and
        // signReplayDone, or jsEnvironment, closePage and signReplayDone.
        when (singleSign) {
            true -> addJavascriptInterface(SignJsInterface(), "ANDROID")
            else -> addJavascriptInterface(JsInterface(), "ANDROID")
        }

        // The listener is installed only on API 23 and later, so older devices never get scroll or
        // bottom callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !singleSign) {
            setOnScrollChangeListener { _, _, _, _, _ ->

                if (singleSign) return@setOnScrollChangeListener

                if (!pdfFinished) return@setOnScrollChangeListener

                // First scroll event
                if (!hasScroll) {

                    callback?.onPageStartScroll()

                    hasScroll = true
                }

                // Progress is the viewport's bottom edge over the scaled content height, as a
                // percentage. For example, contentHeight 2000 at scale 1.5 gives 3000, and scrollY
                // 1200 plus height 600 gives 1800, so 1800 / 3000 reports 60; toInt truncates.
                val pdfScrolledHeight = contentHeight * scale
                val scrollBottomHeight = (scrollY + height)

                callback?.onPageScroll(((scrollBottomHeight / pdfScrolledHeight) * 100).toInt())

                // Being within 10 px of the end counts as the bottom: 2995 against 3000 fires
                // once, and scroll2Bottom then blocks repeats until loadUrl clears it.
                if (abs(pdfScrolledHeight - scrollBottomHeight) < 10 && !scroll2Bottom) {
                    // Reached bottom
                    scroll2Bottom = true // Prevent repeatedly call the function
                    callback?.onScroll2Bottom()
                }

            }
        }
    }

    fun setPdfFinished(pdfFinished: Boolean) {
        this.pdfFinished = pdfFinished
    }

    fun setWebClientCallback(callback: WebClientCallback) {

        this.callback = callback

        webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                if (singleSign) return

                if (!loadingStarted) {
                    callback.onPageStarted(view, url, favicon)
                    loadingStarted = true
                }

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                if (singleSign) return

                if (!loadingFinished) {
                    callback.onPageFinished(view, url)
                    loadingFinished = true
                }
            }

            // URL overriding and SSL errors go to the callback even when singleSign is set, unlike
            // the start, finish and error events.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return callback.shouldOverrideUrlLoading(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)

                if (singleSign) return

                callback.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                callback.onReceivedSslError(view, handler, error)
            }
        }
    }

    /**
     * WebView calls JavascriptInterface methods on a background bridge thread, not the main
     * thread, so callback implementations must allow for that.
     */
    inner class JsInterface {

        @JavascriptInterface
        fun pdfFinish(message: String?) {
            callback?.onPdfFinished(message)
        }

        @JavascriptInterface
        fun signReplayDone() {
            callback?.signReplayDone()
        }
    }

    inner class SignJsInterface {

        @JavascriptInterface
        fun jsEnvironment() {
            callback?.onJsEnvironment()
        }

        @JavascriptInterface
        fun closePage() {
            callback?.onPageClosed()
        }

        @JavascriptInterface
        fun signReplayDone() {
            callback?.signReplayDone()
        }

    }

    /**
     * This calls WebView.loadUrl directly and skips the reset in the override, so a redirect keeps
     * the current page's start, finish, scroll and bottom state.
     */
    fun loadRedirectUrl(url: String?) {
        /* 直接load */
        super.loadUrl(url)
    }

    fun enableDrag() {
        enableDrag = true
    }

    fun disableDrag() {
        enableDrag = false
    }

    fun canDrag(): Boolean {
        return enableDrag
    }

    override fun loadUrl(url: String?) {
        scroll2Bottom = false
        loadingStarted = false
        loadingFinished = false
        hasScroll = false
        pdfFinished = false
        super.loadUrl(url)
    }

    /**
     * Returning false drops every touch, including taps and pinch zoom, not only scrolling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!enableDrag) return false
        return super.onTouchEvent(event)
    }

    interface WebClientCallback {

        fun onPdfFinished(message: String?)

        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)

        fun onPageFinished(view: WebView?, url: String?)

        fun onPageStartScroll()

        fun onPageScroll(offset: Int)

        fun onScroll2Bottom()

        fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean

        fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        )

        fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?)

        fun onJsEnvironment() // for singleSign

        fun signReplayDone()

        fun onPageClosed()
    }

    /**
     * The blank page goes through the overridden loadUrl, so the flags are reset before destroy.
     * Do not use the view after this.
     */
    fun onDestroy() {
        stopLoading()
        settings.apply {
            javaScriptEnabled = false
        }
        clearHistory()
        loadUrl("about:blank")
        removeAllViews()
        destroy()
    }
}
