/*
 * Robolectric tests of bank recordings against RecordsBackend and the object storage routes of
 * UploadRoutes: the H5 form creating a temporary policy, the list of local recordings and their
 * deletion, and the upload screen that binds a recording to a queried policy, zips and stores it,
 * then commits. recording writes the on-device state a finished recording leaves (a folder,
 * SPUtils entries and a BankRecord at the head of the saved JSON list), so upload tests start
 * without recording anything. requests drains the backend's received paths in order, and each call
 * removes everything it returns, so a test calls it once to drop earlier traffic before asserting
 * on the calls that follow. uploadConfirmed walks from the list to the upload screen, queries a
 * policy and confirms, and is shared by the upload tests. tearDown releases any hold on the
 * storage before closing the backend.
 */
package com.evletix.life.tpsl.bank

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.RecordsBackend
import backend.UploadRoutes
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.Screens
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.record.BankCreateRecordActivity
import com.evletix.life.tpsl_sdk.bank.record.BankRecordActivity
import com.evletix.life.tpsl_sdk.bank.service.model.BankRecord
import com.evletix.life.tpsl_sdk.bank.upload.BankUploadActivity
import com.evletix.life.tpsl_sdk.upload.service.UploadManager
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.GsonUtils
import com.evletix.life.tpsl_sdk.utils.SPUtils
import com.evletix.life.tpsl_sdk.web.CommonWebViewActivity
import com.tencent.cos.xml.transfer.TransferState
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** A new bank recording from the H5 form, the local recordings, their upload. */
@RunWith(RobolectricTestRunner::class)
class BankRecordingTest {
    private lateinit var backend: RecordsBackend
    /**
     * A getter, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("bank-456")
    }

    @After
    fun tearDown() {
        // cos is looked up through backend, so it is released while backend is still open.
        cos.release()
        backend.close()
    }

    /**
     * Looked up from the current backend on each use rather than stored.
     */
    private val cos get() = UploadRoutes.cos(backend)

    /**
     * A blank intent by default; setClass targets it at cls, keeping the extras of an intent
     * captured from another screen.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T = cls.cast(Screens.start(intent.setClass(app, cls)))

    private fun started(): Intent {
        // Fails the test if nothing is started within AppRule.waitFor's limit; otherwise pops the
        // start.
        assertTrue(AppRule.waitFor { shadowOf(app).peekNextStartedActivity() != null })
        return shadowOf(app).nextStartedActivity
    }

    /** The paths of the requests the backend got, in order. */
    private fun requests(): List<String> = generateSequence {
        // With a zero timeout takeRequest returns null as soon as the queue is empty, which ends
        // the sequence.
        backend.server.takeRequest(0, java.util.concurrent.TimeUnit.MILLISECONDS)
    }.map { it.path!! }.toList()

    /**
     * A finished local recording as RecordActivity leaves it: its folder (a video of [size] bytes and [ms] long,
     * unless [size] is 0), its preview result and its BankRecord, all under its temporary number.
     */
    private fun recording(tempContNo: String, appnt: String, size: Long = 3L shl 20, ms: Int = 12000): File {
        // The folder is named by the number without its bank- prefix, e.g. bank-1001 gives 1001
        // under the external files dir; a number such as BC90001 is kept whole.
        val dir = File(app.getExternalFilesDir(""), tempContNo.removePrefix("bank-")).apply { mkdirs() }
        // A size of 0 writes no video, for the missing-video cases.
        if (size > 0) {
            val video = File(dir, "video.mp4")
            // The generator is seeded with the size, so the same size gives the same bytes; the
            // default 3L shl 20 is 3 MiB.
            video.writeBytes(kotlin.random.Random(size).nextBytes(size.toInt()))   // stored as it is in the zip: over 2 MiB, so COS takes it in parts
            // The shadow retriever reports [ms] as the duration for this path, so the app reads
            // 12000 by default.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.path), MediaMetadataRetriever.METADATA_KEY_DURATION, "$ms")
        }
        File(dir, "step_1.jpg").writeText("jpg")
        // The folder path and the preview result are both keyed by the temporary number, which the
        // upload screen later uses to find them.
        SPUtils.saveRecordDirPath(app, tempContNo, dir.path)
        SPUtils.savePreviewResult(app, tempContNo, """{"source":"${Configs.source}","contNo":"$tempContNo","comCode":"EB01",
            "riskTypes":"","video":{"videoNo":"$tempContNo","beginTime":"2026-12-16 10:00:00","timeLength":12,"videoName":"video.mp4",
            "videoType":"mp4","storageType":"COS","url":""},"idPictures":[],"newPictures":[],"zipUrl":"","versionNum":"4.2.0",
            "serialNum":"","eqInfor":"Android","isSelfRead":false,"isElectronicSign":false}""")
        // parseArray may give null when nothing is saved yet; the list then starts empty.
        val list = GsonUtils.parseArray(SPUtils.getBankRecord(app), BankRecord::class.java) ?: ArrayList()
        // Prepending puts the newest recording first, so with one recording saved it is row 0.
        list.add(0, BankRecord(tempContNo, null, appnt, "安享终身寿险", "2026-12-16 10:00:00", "CCB", "1"))
        SPUtils.saveBankRecord(app, GsonUtils.toJson(list))
        return dir
    }

    /**
     * Empty rather than null when nothing is stored, so tests can call single or isEmpty directly.
     */
    private fun saved(): List<BankRecord> = GsonUtils.parseArray(SPUtils.getBankRecord(app), BankRecord::class.java) ?: emptyList()

    private fun rows(list: RecyclerView): List<View> {
        // A layout pass is needed before the RecyclerView has child views to return.
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Acts on the most recent dialog only; a view missing from it makes performClick throw.
     */
    private fun dialogClick(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun h5FormCreatesATempPolicyAndAsksForItsRecordingConfigs() {
        val list = open(BankRecordActivity::class.java)
        // The top-right icon opens the H5 form in CommonWebViewActivity with the configured bank
        // input URL.
        list.findViewById<View>(R.id.iv_right_tpsl).performClick()
        val web = started()
        assertEquals(CommonWebViewActivity::class.java.name, web.component!!.className)
        assertEquals(Configs.bankInputUrl, web.getStringExtra("web_url"))
        val page = open(CommonWebViewActivity::class.java, web)
        // What the H5 form hands over when submitted.
        val bridge = shadowOf(page.findViewById<WebView>(R.id.my_webview)).getJavascriptInterface("tpslAndroid")
        bridge.javaClass.getMethod("submitBankInfo", String::class.java).invoke(bridge, """{"appntName":"郑十","bankCode":"ABC",
            "bankSellWay":"1","chargeType":"2","chargeYear":"10","coveragePeriod":"Y","coverageYear":"20","holderInsuredOne":"Y",
            "periodPrem":"5000","productCode":"PC03","productCodeName":"鑫享两全保险"}""")
        val create = started()
        assertEquals(BankCreateRecordActivity::class.java.name, create.component!!.className)
        // Drops the traffic of the earlier screens, so the list read below starts with the create
        // screen's calls.
        requests()
        val screen = open(BankCreateRecordActivity::class.java, create)
        // The create screen finishes itself once its requests are done.
        assertTrue(AppRule.waitFor { screen.isFinishing })
        // The backend now holds the temporary policy BT00001, with the form's applicant and status
        // W.
        val temp = backend.state.policy("BT00001")!!
        assertEquals("郑十", temp.getAsJsonObject("appnt").get("name").asString)
        assertEquals("W", temp.get("recordStatus").asString)
        val asked = requests()
        assertEquals("/outer/tpsl/api/v1/bankrecord/app/policy/temppolicy", asked[0])
        // The configs call must come second and target the new number with recordType NB;
        // startsWith leaves room for further query parameters.
        assertTrue(asked[1], asked[1].startsWith("/outer/tpsl/api/v1/configs/bybusinum?busiNums=BT00001&recordType=NB"))
    }

    @Test
    fun unreadableFormDataOrAnUnknownBankMakesNoRecording() {
        requests()
        // Malformed JSON finishes the screen at once, before any request.
        assertTrue(open(BankCreateRecordActivity::class.java, Intent().putExtra("bank_json", "{oops")).isFinishing)
        // An unknown bank code still creates the temporary policy call, then shows a toast and
        // finishes.
        val screen = open(BankCreateRecordActivity::class.java, Intent().putExtra("bank_json", """{"appntName":"郑十","bankCode":"XYZ",
            "productCode":"PC03","productCodeName":"鑫享两全保险"}"""))
        assertTrue(AppRule.waitFor { screen.isFinishing })
        assertEquals("银行不存在", ShadowToast.getTextOfLatestToast())
        // Only the temporary policy call was sent; no configs were asked and nothing was started.
        assertEquals(listOf("/outer/tpsl/api/v1/bankrecord/app/policy/temppolicy"), requests())
        assertNull(AppRule.nextStarted())
    }

    @Test
    fun localRecordingsAreListedAndDeletedWithTheirFilesAfterTheServerForABoundOne() {
        val first = recording("bank-1001", "吴九")
        recording("bank-1002", "郑十")
        val screen = open(BankRecordActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rv_tpsl)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.view_no_data).visibility)
        // Rows are matched on the full applicant text, label prefix included.
        val row = rows(list).first { it.findViewById<TextView>(R.id.tv_appnt_name).text == "投保人: 吴九" }
        // A long press opens the dialog whose top item and then confirm delete the recording.
        row.performLongClick()
        dialogClick(R.id.tv_top_tpsl)
        dialogClick(R.id.tv_confirm_tpsl)
        assertEquals(listOf("bank-1002"), saved().map { it.tempContNo })
        assertEquals(1, list.adapter!!.itemCount)
        // Deleting an unbound recording also removes its folder.
        assertFalse(first.exists())
        // One already bound to a policy is deleted once the server has put the policy back to be recorded again.
        SPUtils.saveBankRecord(app, GsonUtils.toJson(arrayListOf(saved().single().apply { contNo = "BC7002" })))
        // The server's policy BK2002 gets that contNo and status K.
        backend.state.policy("BK2002")!!.apply { addProperty("contNo", "BC7002"); addProperty("recordStatus", "K") }
        val again = open(BankRecordActivity::class.java)
        // A new list screen reads the updated saved list.
        rows(again.findViewById(R.id.rv_tpsl))[0].performLongClick()
        dialogClick(R.id.tv_top_tpsl)
        dialogClick(R.id.tv_confirm_tpsl)
        // For a bound recording the local entry goes only after the server call, so this waits.
        assertTrue(AppRule.waitFor { saved().isEmpty() })
        // The server put the policy back to W.
        assertEquals("W", backend.state.policy("BK2002")!!.get("recordStatus").asString)
    }

    /** The upload screen of the only saved recording, its policy queried, the upload tapped and confirmed. */
    private fun uploadConfirmed(): BankUploadActivity {
        val list = open(BankRecordActivity::class.java)
        // The upload button sits on the row itself, so only row 0 is used, the only saved
        // recording.
        rows(list.findViewById(R.id.rv_tpsl))[0].findViewById<View>(R.id.tv_bank_record_upload).performClick()
        val upload = open(BankUploadActivity::class.java, started())
        val button = upload.findViewById<TextView>(R.id.tv_start_upload_tpsl)
        // The button stays disabled until a policy has been queried.
        assertFalse(button.isEnabled)
        // This code resolves to the server policy BK2002, which the upload test checks.
        upload.findViewById<EditText>(R.id.et_policy_number).setText("A20261205000002")
        upload.findViewById<View>(R.id.tv_query).performClick()
        // Waits for the queried holder name, since the query is asynchronous.
        assertTrue(AppRule.waitFor { upload.findViewById<TextView>(R.id.tv_holder_name).text == "吴九" })
        assertEquals("林经理", upload.findViewById<TextView>(R.id.tv_sale_name).text)
        assertTrue(button.isEnabled)
        button.performClick()
        // The confirm dialog appears asynchronously after the tap.
        assertTrue(AppRule.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        dialogClick(R.id.tv_confirm_tpsl)
        return upload
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads entries until one has the name; readBytes then reads that entry only, and null is
     * returned when no entry matches.
     */
    private fun zipEntry(zip: ByteArray, name: String): ByteArray? = ZipInputStream(zip.inputStream()).use { z ->
        generateSequence { z.nextEntry }.firstOrNull { it.name == name }?.let { z.readBytes() }
    }

    @Test
    fun uploadBindsTheRecordingToTheQueriedPolicyStoresItAndCommits() {
        val dir = recording("bank-2001", "吴九")
        val video = File(dir, "video.mp4").readBytes()
        val upload = uploadConfirmed()
        // Binding writes contNo to the saved record asynchronously.
        assertTrue(AppRule.waitFor { saved().single().contNo != null })
        val contNo = saved().single().contNo!!
        assertEquals("A20261205000002", saved().single().applyOrPolicyCode)
        // The server policy carries the same contNo as the local record.
        assertEquals(contNo, backend.state.policy("BK2002")!!.get("contNo").asString)
        // The number field is locked once the recording is bound.
        assertFalse(upload.findViewById<EditText>(R.id.et_policy_number).isEnabled)
        // Then the zipped folder goes to the object storage with progress, and the upload is committed.
        val progress = mutableSetOf<String>()
        // Samples the progress text on every poll, for up to 30000, until the success view shows.
        assertTrue(AppRule.waitFor(30000) {
            progress += upload.text(R.id.tv_upload_progress_tpsl)
            upload.findViewById<View>(R.id.ll_upload_success).visibility == View.VISIBLE
        })
        // At least one percentage from 1 to 99 was seen; the pattern matches neither 0 nor 100.
        assertTrue(progress.toString(), progress.any { it.matches(Regex("上传中\\(([1-9]\\d?)%\\)")) })
        // After the commit the policy's status is B.
        assertEquals("B", backend.state.policy("BK2002")!!.get("recordStatus").asString)
        // The signature for contNo gives bucket, path and serial; the commit must name the same
        // path as zipUrl and the same serial.
        val sign = cos.signs[contNo]!!
        assertEquals(sign.path, cos.commitments[contNo]!!.get("zipUrl").asString)
        assertEquals(sign.serialNum, cos.commitments[contNo]!!.get("serialNum").asString)
        // The stored object is a zip whose video.mp4 equals the original bytes.
        assertArrayEquals(video, zipEntry(cos.objects["${sign.bucket}/${sign.path}"]!!, "video.mp4"))
        // The uploaded recording is gone from the device.
        assertTrue(AppRule.waitFor { saved().isEmpty() && !dir.exists() })
        // The temporary zip, named contNo.zip, is removed after the upload.
        assertFalse(File(app.getExternalFilesDir(""), "$contNo.zip").exists())
    }

    @Test
    fun uploadPausesResumesAndBackCancelsIt() {
        recording("bank-6001", "吴九")
        // The storage is told to hold; the test then waits for cos.holding.
        cos.hold(2)
        val upload = uploadConfirmed()
        // Waits until the storage holds and the text has moved off its starting value.
        assertTrue(AppRule.waitFor(20000) { cos.holding && upload.text(R.id.tv_upload_progress_tpsl) != "上传中(0%)" })
        val progress = upload.findViewById<View>(R.id.rl_progress_tpsl)
        // Tapping the progress area pauses the upload.
        progress.performClick()
        assertTrue(upload.text(R.id.tv_upload_progress_tpsl).startsWith("已暂停("))
        cos.release()
        // After the release, a fixed pause lets the task settle before its status is read as
        // PAUSED.
        AppRule.waitFor(1000) { false }
        val contNo = saved().single().contNo!!
        assertEquals(TransferState.PAUSED, UploadManager.instance.getUploadTask(contNo)!!.getUploadStatus())
        cos.hold(3)
        // A second tap resumes the upload, with the storage set to hold again.
        progress.performClick()
        assertTrue(upload.text(R.id.tv_upload_progress_tpsl).startsWith("上传中("))
        assertTrue(AppRule.waitFor(20000) { cos.holding })
        // Back during an upload asks for confirmation; confirming starts the list screen and
        // finishes this one.
        upload.onBackPressed()
        assertEquals("视频上传中，确认终止上传并关闭页面吗？", AppRule.dialogText(R.id.tv_info_tpsl))
        dialogClick(R.id.tv_confirm_tpsl)
        assertEquals(BankRecordActivity::class.java.name, AppRule.nextStarted())
        assertTrue(upload.isFinishing)
        // The storage's open uploads are awaited until none remain, then the task and any stored
        // object are checked gone.
        assertTrue(AppRule.waitFor { cos.uploads.isEmpty() })   // aborted on the storage
        assertNull(UploadManager.instance.getUploadTask(contNo))
        assertTrue(cos.objects.isEmpty())
        assertEquals(contNo, saved().single().contNo)   // the recording stays, bound, for another try
    }

    @Test
    fun rectifyRecordingUploadsUnderItsContNoWithoutBindingAgain() {
        recording("BC90001", "周八")   // a rectify re-recording is kept under its contNo
        // The server side is set to status K.
        backend.state.policy("BK2001")!!.addProperty("recordStatus", "K")   // as the rectify re-recording's recordCompletion left it
        // The saved record is marked as a rectify recording, already bound and tied to its bank
        // and code.
        SPUtils.saveBankRecord(app, GsonUtils.toJson(arrayListOf(saved().single().apply {
            contNo = "BC90001"; isRectify = true; applyOrPolicyCode = "A20261201000001"; bankCode = "ICBC" })))
        val upload = open(BankUploadActivity::class.java, Intent().putExtra("bank_record", saved().single()))
        // A rectify recording opens with the number locked and its holder fetched without a query.
        assertFalse(upload.findViewById<EditText>(R.id.et_policy_number).isEnabled)
        assertTrue(AppRule.waitFor { upload.findViewById<TextView>(R.id.tv_holder_name).text == "周八" })
        upload.findViewById<View>(R.id.tv_start_upload_tpsl).performClick()
        assertTrue(AppRule.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        dialogClick(R.id.tv_confirm_tpsl)
        assertTrue(AppRule.waitFor(30000) { upload.findViewById<View>(R.id.ll_upload_success).visibility == View.VISIBLE })
        // The upload is signed and committed under BC90001 itself.
        assertEquals(cos.signs["BC90001"]!!.path, cos.commitments["BC90001"]!!.get("zipUrl").asString)
        // No completion call is sent, so the binding is not repeated.
        assertTrue(requests().none { "completion" in it })
    }

    @Test
    fun uploadNeedsAVideoOverTwoMegabytesAndTenSeconds() {
        // Toasts are reset on each try, so null means this try showed none.
        fun tryUpload(tempContNo: String): String? {
            ShadowToast.reset()
            val upload = open(BankUploadActivity::class.java, Intent().putExtra("bank_record", saved().first { it.tempContNo == tempContNo }))
            upload.findViewById<EditText>(R.id.et_policy_number).setText("A20261205000002")
            upload.findViewById<View>(R.id.tv_query).performClick()
            assertTrue(AppRule.waitFor { upload.findViewById<TextView>(R.id.tv_start_upload_tpsl).isEnabled })
            upload.findViewById<View>(R.id.tv_start_upload_tpsl).performClick()
            // waitFor's result is ignored; whatever toast is latest after up to 3000 is returned.
            AppRule.waitFor(3000) { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        // Both limits are strict: exactly 2 MiB fails, 10000 ms fails, while 2 MiB plus one byte
        // with 10001 ms passes.
        recording("bank-3001", "小", size = 2L shl 20)
        recording("bank-3002", "短", ms = 10000)
        recording("bank-3003", "好", size = (2L shl 20) + 1, ms = 10001)
        assertEquals("视频文件异常", tryUpload("bank-3001"))
        assertEquals("视频文件异常", tryUpload("bank-3002"))
        assertNull(tryUpload("bank-3003"))
        // The passing video reaches the warning dialog instead of a toast.
        assertEquals("上传后视频将不可回看", AppRule.dialogText(R.id.tv_warning_tpsl))
        // None of the tries got as far as a completion call.
        assertTrue(requests().none { "completion" in it })
    }

    @Test
    fun missingVideoOffersToRecordAgainWhichDiscardsTheRecording() {
        // Size 0 leaves the folder without a video.
        recording("bank-4001", "吴九", size = 0)
        val upload = open(BankUploadActivity::class.java, Intent().putExtra("bank_record", saved().single()))
        // The warning shows as soon as the screen opens, and the upload button stays disabled.
        assertEquals("未发现录制的视频", AppRule.dialogText(R.id.tv_warning_tpsl))
        assertFalse(upload.findViewById<View>(R.id.tv_start_upload_tpsl).isEnabled)
        // Confirming returns to the list and removes the saved record.
        dialogClick(R.id.tv_confirm_tpsl)
        assertEquals(BankRecordActivity::class.java.name, AppRule.nextStarted())
        assertTrue(upload.isFinishing)
        assertTrue(saved().isEmpty())
    }

    @Test
    fun recordingAgainWithoutAContNoKeepsTheOtherRecordingsFiles() {
        val other = recording("bank-4102", "郑十")
        // An unrelated zip that must survive discarding a recording that has no contNo.
        val otherZip = File(app.getExternalFilesDir(""), "BC7002.zip").apply { writeText("zip") }
        recording("bank-4101", "吴九", size = 0)
        val upload = open(BankUploadActivity::class.java, Intent().putExtra("bank_record", saved().first { it.tempContNo == "bank-4101" }))
        assertEquals("未发现录制的视频", AppRule.dialogText(R.id.tv_warning_tpsl))
        dialogClick(R.id.tv_confirm_tpsl)
        assertTrue(upload.isFinishing)
        assertEquals(listOf("bank-4102"), saved().map { it.tempContNo })
        assertTrue(File(other, "video.mp4").exists())
        // The other recording's video and the unrelated zip are both kept.
        assertTrue(otherZip.exists())
    }
}
