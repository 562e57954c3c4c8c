/*
 * Shows a web page with a toolbar title, both taken from the launching intent's extras, and lets
 * the page call back into the app through a JavaScript bridge. onCreate reads the extras, sets up
 * the toolbar and the WebView, installs clients that drive the progress bar, registers the bridge,
 * and only then loads the URL. The bridge can close the screen, push the stored access token into
 * the page, or pass bank card JSON to BankCreateRecordActivity. The last two act only when the
 * page currently shown has the same scheme, host and port as the launch URL.
 */
package com.evletix.life.tpsl_sdk.web

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.bank.record.BankCreateRecordActivity
import com.evletix.life.tpsl_sdk.utils.Configs

import kotlinx.android.synthetic.main.activity_common_web_tpsl.*

/**
 * 通用Web页面 Activity
 */
class CommonWebViewActivity : BaseMVPActivity<ICommonWebView, ICommonWebViewPresenter>(), ICommonWebView {
    private var title: String? = null
    // Launch address from the "web_url" extra; besides being loaded, it is the reference origin
    // for isLaunchOrigin.
    private var url: String? = null

    // Page scripts call these methods off the UI thread, so each one posts its WebView and
    // activity work through runOnUiThread.
    inner class JsInterface {
        @JavascriptInterface
        fun closePage() {
            runOnUiThread { finish() }
        }

        @RequiresApi(Build.VERSION_CODES.KITKAT)
        @JavascriptInterface
        fun getToken() {
            runOnUiThread {
                // The origin check sits inside the UI block because the WebView's url must be read
                // on the UI thread.
                if (!isLaunchOrigin(my_webview.url)) {
                    return@runOnUiThread
                }
                val token = Configs.accessToken
                // Builds {"token":"<token>"}, which is handed to window.setToken in the page as a
                // quoted string.
                var json = "{\"token\":"
                json += "\"$token\""
                json += "}"
                val address = "javascript:{window.setToken('$json');}"
                my_webview.loadUrl(address)
            }
        }

        @JavascriptInterface
        fun submitBankInfo(json: String?) {
            // Null or empty payloads are dropped before any UI work or origin check.
            if (TextUtils.isEmpty(json)) {
                return
            }
            runOnUiThread {
                if (!isLaunchOrigin(my_webview.url)) {
                    return@runOnUiThread
                }
                //提交银行卡信息，跳转至银行卡绑定记录界面；
                var intent = Intent(this@CommonWebViewActivity, BankCreateRecordActivity::class.java);
                // The JSON string is forwarded as received, unparsed, under the key "bank_json".
                intent.putExtra("bank_json", json)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_web_tpsl)
        title = intent.getStringExtra("web_title")
        url = intent.getStringExtra("web_url")
        initToolbar()
        initWebView()
        // 放在最后加载URL
        if (!TextUtils.isEmpty(url)) {
            // A null or empty URL loads nothing and leaves the page blank; loading last means the
            // first load already uses the settings, clients and bridge.
            my_webview.loadUrl(url!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs in order: stop loading, disable scripts, clear history, blank the page,
        // detach children, then destroy; any exception is ignored so closing still completes.
        try {
            if (my_webview != null) {
                my_webview.stopLoading()
                my_webview.settings.javaScriptEnabled = false
                my_webview.clearHistory()
                my_webview.loadUrl("about:blank")
                my_webview.removeAllViews()
                my_webview.destroy()
            }
        } catch (ignore: Exception) {
        }

    }

    override fun createPresenter(): ICommonWebViewPresenter {
        return CommonWebViewPresenter(this)
    }

    override fun onBackPressed() {
        // The toolbar back icon also calls this method, so it too walks page history first.
        if (null != my_webview && my_webview.canGoBack()) {
            my_webview.goBack() // goBack()表示返回WebView的上一页面
        } else {
            super.onBackPressed()
        }
    }

    private fun initWebView() {
        val webSetting = my_webview.settings
        webSetting.javaScriptEnabled = true
        webSetting.useWideViewPort = true
        webSetting.loadWithOverviewMode = true
        webSetting.setSupportZoom(false) //不支持缩放
        webSetting.builtInZoomControls = false //隐藏原生的缩放控件
        webSetting.displayZoomControls = false
        webSetting.loadsImagesAutomatically = true
        webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN //自适应屏幕
        webSetting.allowFileAccess = false
        if (Build.VERSION.SDK_INT >= 21) {
            webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // The progress bar is shown when a page starts, updated from onProgressChanged, and hidden
        // when the page finishes.
        my_webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                this@CommonWebViewActivity.pb_web_load.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                this@CommonWebViewActivity.pb_web_load.visibility = View.VISIBLE
            }
        }
        my_webview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                this@CommonWebViewActivity.pb_web_load.progress = newProgress
            }
        }

        // Page scripts reach the bridge as window.tpslAndroid.
        my_webview.addJavascriptInterface(JsInterface(), "tpslAndroid")
    }

    // Returns true only when scheme and host match ignoring case and the ports are equal; paths
    // and queries are ignored. Another path on the same host matches, while the same host over
    // another scheme does not. A null launch URL, a null page URL, or a launch URL without scheme
    // or host gives false.
    private fun isLaunchOrigin(pageUrl: String?): Boolean {
        val launchUrl = this.url ?: return false
        if (pageUrl == null) return false
        val launch = Uri.parse(launchUrl)
        val page = Uri.parse(pageUrl)
        if (launch.scheme == null || launch.host == null) return false
        return launch.scheme.equals(page.scheme, ignoreCase = true) &&
                launch.host.equals(page.host, ignoreCase = true) &&
                launch.port == page.port
    }

    private fun initToolbar() {
        iv_back_tpsl.setOnClickListener { onBackPressed() }
        iv_center_tpsl.visibility = View.GONE
        tv_title_tpsl.visibility = View.VISIBLE
        tv_title_tpsl.text = title
        iv_right_tpsl.visibility = View.GONE
    }

}
