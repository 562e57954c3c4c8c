/*
 * Robolectric tests cover the bank information web screen. Setup starts the backend, logs in a
 * bank user and calls CertiFixtures.trustBackend. open() starts the activity with a title and the
 * bank URL, and the tests call the JsInterface registered as tpslAndroid directly. They check that
 * the page source names every bridge call and request field, that getToken answers only the bank
 * page's origin, and that submitted JSON starts the bank record screen.
 */
package com.evletix.life.tpsl.web

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.personalcenter.CertiFixtures
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.record.BankCreateRecordActivity
import com.evletix.life.tpsl_sdk.bank.service.model.CreateTempPolicyRequest
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.web.CommonWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The bank H5 input page. The page's script does not run under Robolectric, so the bridge's methods
 * are called the way the page calls them.
 */
@RunWith(RobolectricTestRunner::class)
class CommonWebViewTest {
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("bank-456")
        CertiFixtures.trustBackend()
    }

    @After
    fun tearDown() = backend.close()

    private fun open(): CommonWebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CommonWebViewActivity::class.java)
            .putExtra("web_title", "信息录入").putExtra("web_url", Configs.bankInputUrl)
        return Robolectric.buildActivity(CommonWebViewActivity::class.java, intent).setup().get()
    }

    private fun CommonWebViewActivity.webView() = findViewById<WebView>(R.id.my_webview)

    private fun CommonWebViewActivity.bridge() = shadowOf(webView()).getJavascriptInterface("tpslAndroid") as CommonWebViewActivity.JsInterface

    @Test
    fun bankPageIsServedWithoutTokenAndGetsTheTokenThroughTheBridge() {
        // The page is fetched straight from the backend, without the fragment and without any
        // token.
        val page = java.net.URL(Configs.bankInputUrl.substringBefore('#')).readText()
        listOf("tpslAndroid.getToken()", "tpslAndroid.submitBankInfo(", "tpslAndroid.closePage()", "window.setToken").forEach {
            assertTrue(it, it in page)
        }
        // Every declared field name of CreateTempPolicyRequest must appear quoted in the page, so
        // the JSON it submits can map onto that request.
        CreateTempPolicyRequest::class.java.declaredFields.map { it.name }.forEach { assertTrue(it, "\"$it\"" in page) }

        val web = open()
        assertEquals("信息录入", web.findViewById<TextView>(R.id.tv_title_tpsl).text.toString())
        assertEquals(Configs.bankInputUrl, shadowOf(web.webView()).lastLoadedUrl)
        web.bridge().getToken()
        // getToken answers by loading a javascript: URL that calls window.setToken with the token
        // wrapped in JSON.
        assertEquals("javascript:{window.setToken('{\"token\":\"${Configs.accessToken}\"}');}", shadowOf(web.webView()).lastLoadedUrl)
    }

    @Test
    fun tokenIsWithheldFromPagesOfAnotherOrigin() {
        val web = open()
        // Each URL differs from the bank page in host, port or scheme. getToken then loads
        // nothing, so the last loaded URL stays the one just opened.
        for (other in listOf("https://other.example/tpsl/h5/mp/index.html", "https://records.example:8443/tpsl/h5/mp/index.html",
                "http://records.example/tpsl/h5/mp/index.html")) {
            web.webView().loadUrl(other)
            web.bridge().getToken()
            assertEquals(other, shadowOf(web.webView()).lastLoadedUrl)
        }
    }

    @Test
    fun submittedBankInfoOpensTheRecordScreenAndClosePageCloses() {
        val web = open()
        // Empty input starts nothing: after 300 ms no activity has been started.
        web.bridge().submitBankInfo("")
        AppRule.waitFor(300) { false }
        assertNull(AppRule.nextStarted())

        val json = "{\"appntName\":\"钱多多\",\"bankCode\":\"ICBC\",\"productCode\":\"P01\",\"productCodeName\":\"金利年金\"}"
        web.bridge().submitBankInfo(json)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(BankCreateRecordActivity::class.java.name, started.component!!.className)
        // The submitted JSON is passed on unchanged as bank_json.
        assertEquals(json, started.getStringExtra("bank_json"))

        web.bridge().closePage()
        assertTrue(web.isFinishing)
    }
}
