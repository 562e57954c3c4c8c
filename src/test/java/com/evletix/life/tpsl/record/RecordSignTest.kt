package com.evletix.life.tpsl.record

import android.widget.TextView
import backend.RecordRoutes
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.service.Https
import com.github.barteksc.pdfviewer.PDFView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Documents and the customer's e-signature inside a step. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = [ShadowNv21Jpeg::class])   // one sandbox for all record tests: the native AI library loads once per JVM
class RecordSignTest : RecordTestBase() {

    /** The customer's phone: it opens the QR address and, on [sign], posts the signature. */
    private fun phone(url: String, sign: Boolean): Int {
        val client = OkHttpClient.Builder().sslSocketFactory(Https.createSSLSocketFactory()).hostnameVerifier(Https.createHostnameVerifier()).build()
        val request = if (!sign) Request.Builder().url(url).build()
        else Request.Builder().url(url.replace("/scan?", "/submit?")).post(RequestBody.create(null, ByteArray(0))).build()
        return client.newCall(request).execute().use { it.code() }
    }

    private fun ElectronicSignView.scrolledToBottom(): Boolean {
        val pdf = findViewById<PDFView>(R.id.pdfview_tpsl)
        if (pdf.pageCount == 0) return false
        pdf.setPositionOffset(1f)
        return true
    }

    /** BN1003's step 1 is running: its document is read to the end, where the QR code is. */
    private fun signStep(): Pair<com.evletix.life.tpsl_sdk.record.RecordActivity, ElectronicSignView> {
        val activity = recording(listOf("BN1003"))
        val root = activity.findViewById<android.view.ViewGroup>(R.id.rl_root_tpsl)
        var view: ElectronicSignView? = null
        assertTrue(AppRule.waitFor { view = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ElectronicSignView>().firstOrNull(); view != null })
        assertTrue(AppRule.waitFor { view!!.scrolledToBottom() })   // the agent reads the PDF to its end, where the QR code is
        return activity to view!!
    }

    private fun ElectronicSignView.shown(id: Int) = findViewById<android.view.View>(id).isShown

    @Test
    fun customerScansAndSignsTheDocumentThenTheStepPassesSigned() {
        val (activity, view) = signStep()
        val task = RecordRoutes.state(backend).signTasks.values.single()
        val qr = RecordRoutes.state(backend).qrcodes.keys.single()
        assertEquals(200, phone("https://records.example/docsign/h5/scan?qrcodeId=$qr", sign = false))
        assertTrue(AppRule.waitFor(15000) { activity.visible(R.id.tv_qrcode_rescan_tpsl) })   // scanned: the QR moves aside
        assertEquals(200, phone("https://records.example/docsign/h5/scan?qrcodeId=$qr", sign = true))
        idle(15000)   // the sign result is polled after 15 s
        // Signed: the signed copy is shown; read to its end and confirm.
        assertTrue(AppRule.waitFor(10000) { view.findViewById<PDFView>(R.id.pdfview_tpsl).pageCount > 0 && view.scrolledToBottom() &&
            view.findViewById<TextView>(R.id.tv_sign_finish_tpsl).isShown })
        assertEquals(5, task.get("status").asInt)
        assertTrue(view.findViewById<TextView>(R.id.tv_sign_finish_tpsl).performClick())
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_preview_result_tpsl) })
        assertTrue(activity.text(R.id.tv_pass_tpsl).contains("已签字"))
    }

    @Test
    fun withoutAScanTheAgentMaySkipAfter15sAndTheStepFailsUnsigned() {
        val (activity, view) = signStep()
        idle(14900)
        assertTrue(!view.shown(R.id.tv_next_step_tpsl))
        idle(200)   // 15 s at the QR code without a scan
        assertTrue(view.shown(R.id.tv_next_step_tpsl))
        assertTrue(view.findViewById<TextView>(R.id.tv_next_step_tpsl).performClick())
        assertEquals("环节未完成", AppRule.dialogText(R.id.tv_warning_tpsl))
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_confirm_tpsl).performClick()
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_preview_result_tpsl) })
        assertEquals("不通过", activity.text(R.id.tv_pass_tpsl))
        assertEquals("原因: 签名失败", activity.text(R.id.tv_fail_reason_tpsl))
        assertEquals(1, RecordRoutes.state(backend).signTasks.values.single().get("status").asInt)
    }

    @Test
    fun anExpiredQrCodeIsReportedAndReloadingIssuesANewOneTheCustomerCanScan() {
        RecordRoutes.state(backend).qrcodeTtlSeconds = 6   // this server's sign QR codes stay valid 6 s
        val (activity, view) = signStep()
        val old = RecordRoutes.state(backend).qrcodes.keys.single()
        assertTrue(AppRule.waitFor(20000) { view.shown(R.id.rl_exception_tpsl) })   // polled after it expired
        assertEquals("二维码已过期, 请重试", ShadowToast.getTextOfLatestToast())
        assertEquals(410, phone("https://records.example/docsign/h5/scan?qrcodeId=$old", sign = false))
        val reload = view.findViewById<TextView>(R.id.tv_reload_tpsl)
        assertEquals("点击重新获取文件", reload.text.toString())
        assertTrue(reload.performClick())
        // The document comes again (its gesture hint shows on each load) with a new code under it; read to its end.
        assertTrue(AppRule.waitFor { RecordRoutes.state(backend).qrcodes.size == 2 && view.shown(R.id.ll_gif_gesture_tpsl) && view.scrolledToBottom() })
        val renewed = RecordRoutes.state(backend).qrcodes.keys.single { it != old }
        assertEquals(200, phone("https://records.example/docsign/h5/scan?qrcodeId=$renewed", sign = false))
        idle(5000)   // the code's state is polled after 5 s
        assertTrue(AppRule.waitFor { activity.visible(R.id.tv_qrcode_rescan_tpsl) })   // the new code was scanned
    }
}
