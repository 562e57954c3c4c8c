/*
 * Drives the certificate update screen against a fresh local backend, with agent A0001 logged in
 * and the backend trusted. Pictures reach a slot the way the app requests them: choose taps a slot
 * and a dialog option and returns the for-result request, which the test answers with
 * receiveResult. takePhoto first copies a seed file to the path the camera request named. A submit
 * is a tap on tv_update. Its outcome is read from the latest toast, from whether the screen
 * finishes, and from the agent's certificate entries in backend state.
 */
package com.evletix.life.tpsl.personalcenter

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.personalcenter.CertiFixtures.click
import com.evletix.life.tpsl.personalcenter.CertiFixtures.visibility
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.personalcenter.PersonalCenterActivity
import com.evletix.life.tpsl_sdk.personalcenter.UpdateIDPhotoActivity
import com.evletix.life.tpsl_sdk.photograph.IDPhotographyActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Updating the certificate pictures (camera, album, PDF file, staff system), validity and submit. */
@RunWith(RobolectricTestRunner::class)
class UpdateIDPhotoTest {
    private lateinit var backend: RecordsBackend
    /**
     * Folder of seed pictures and PDFs, reused here as the files that the camera, album and file
     * pickers hand back.
     */
    private val seed = RecordsBackend.locate("stubs/server/files/seed")

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("demo-123")
        CertiFixtures.trustBackend()
    }

    @After
    fun tearDown() = backend.close()

    /**
     * from defaults to 2. Pass FROM_MAIN_TAB to make the screen start by loading from the staff
     * system, or an empty agentCode to hit the parameter check.
     */
    private fun open(idCard: Boolean, from: Int = 2, agentCode: String = "A0001"): UpdateIDPhotoActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), UpdateIDPhotoActivity::class.java)
            .putExtra("is_id_card", idCard).putExtra("agent_code", agentCode).putExtra("agent_name", "王小明").putExtra("from", from)
        return Robolectric.buildActivity(UpdateIDPhotoActivity::class.java, intent).setup().get()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The user picks option [option] of the picture dialog of slot [slot]; returns the request the app made. */
    private fun choose(activity: Activity, slot: Int, option: Int): org.robolectric.shadows.ShadowActivity.IntentForResult {
        activity.click(slot)
        CertiFixtures.clickInDialog(option)
        // Read only after the dialog click, so this is the request that option started. The same
        // request is later answered through receiveResult.
        return shadowOf(activity).nextStartedActivityForResult
    }

    /** The camera screen writes its photo to the path it was given and hands back its Uri. */
    private fun takePhoto(activity: Activity, slot: Int, picture: String) {
        val request = choose(activity, slot, R.id.tv_top_tpsl)
        assertEquals(IDPhotographyActivity::class.java.name, request.intent.component!!.className)
        // The seed picture is copied to exactly the path the app named, overwriting any file
        // there. It is then returned as a file Uri under id_picture_path with RESULT_OK, the shape
        // of the camera screen's answer.
        val path = request.intent.getStringExtra("file_path")!!
        File(seed, picture).copyTo(File(path), overwrite = true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("id_picture_path", Uri.fromFile(File(path))))
    }

    private fun submit(activity: Activity): String? {
        activity.click(R.id.tv_update)
        // The latest toast may be left over from an earlier step, so callers compare it with the
        // message expected for that step.
        return CertiFixtures.toast()
    }

    @Test
    fun idCardFromCameraAndAlbumWithPickedDateIsStoredAndThePersonalCenterShowsIt() {
        val center = Robolectric.buildActivity(PersonalCenterActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PersonalCenterActivity::class.java).putExtra("is_id_card", true)).setup().get()
        assertTrue(AppRule.waitFor { center.visibility(R.id.view_personal_center) == View.VISIBLE })
        // The update screen is built from the intent the personal center started, so it receives
        // that screen's extras, such as the prefilled certificate code.
        center.click(R.id.tv_id_card_update)
        val update = Robolectric.buildActivity(UpdateIDPhotoActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        assertEquals("110101198805120011", text(update, R.id.et_certi_code))

        update.click(R.id.et_validity_period)
        CertiFixtures.clickInDialog(R.id.tv_middle_tpsl)                       // 选择日期
        // Completing without scrolling keeps the picker's start, so the field must read today's
        // date in yyyy-MM-dd.
        CertiFixtures.clickInDialog(R.id.tv_custom_picker_view_btn_complete)   // the picker starts at today
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        assertEquals(today, text(update, R.id.et_validity_period))

        takePhoto(update, R.id.iv_idcard_front_default, "hm_A0001_idcard_front.jpg")
        val album = choose(update, R.id.iv_idcard_back_default, R.id.tv_middle_tpsl)
        assertEquals(Intent.ACTION_PICK, album.intent.action)
        // The album answers with the picture's Uri as the result data, whereas the camera answer
        // carries it in an extra.
        shadowOf(update).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(seed, "hm_A0001_idcard_back.jpg"))))
        assertEquals(View.VISIBLE, update.visibility(R.id.iv_idcard_back))

        update.click(R.id.tv_update)
        // The upload finishes asynchronously, so the test waits for the screen to finish before
        // reading server state.
        assertTrue(AppRule.waitFor { update.isFinishing })
        val stored = CertiFixtures.certi(backend, 1)
        assertEquals(today, stored.get("effectiveEndDate").asString)
        // The stored files carry sideType 1 and 2 in that order: the camera front first, then the
        // album back.
        assertEquals(listOf(1, 2), stored.getAsJsonArray("fileInfos").map { it.asJsonObject.get("sideType").asInt })
        // The personal center, still open underneath, refreshes its validity text after the update
        // without being reopened.
        assertTrue(AppRule.waitFor { text(center, R.id.tv_id_card_validity_period) == "证件有效期：$today" })
        assertArrayEquals(File(seed, "hm_A0001_idcard_front.jpg").readBytes(),
            java.net.URL("https://records.example/files/certi/A0001/1/0.jpg").readBytes())   // served back
    }

    @Test
    fun eachMissingInputGivesItsToastOnSubmit() {
        // Missing inputs are reported in a fixed order: validity date, then front, then back.
        // Removing the front picture brings the front message back.
        val idCard = open(idCard = true)
        assertEquals("请选择证件有效期", submit(idCard))
        idCard.click(R.id.et_validity_period)
        CertiFixtures.clickInDialog(R.id.tv_top_tpsl)   // 长期有效
        assertEquals("长期有效", text(idCard, R.id.et_validity_period))
        assertEquals("请上传身份证人像面照片", submit(idCard))
        takePhoto(idCard, R.id.iv_idcard_front_default, "A0001_idcard_front.jpg")
        assertEquals("请上传身份证国徽面照片", submit(idCard))
        idCard.click(R.id.iv_idcard_front_close)        // removed again
        assertEquals("请上传身份证人像面照片", submit(idCard))

        val licence = open(idCard = false)
        licence.click(R.id.et_validity_period)
        CertiFixtures.clickInDialog(R.id.tv_top_tpsl)
        assertEquals("请上传展业证照片或文件", submit(licence))
        // The refused submits sent nothing, so the ID card entry still has its two seeded files.
        assertEquals(2, CertiFixtures.certi(backend, 1).getAsJsonArray("fileInfos").size())   // nothing was sent

        // An empty agent code is refused during setup: the parameter-error toast appears and the
        // screen finishes at once.
        val noAgent = open(idCard = false, agentCode = "")
        assertEquals("参数错误", CertiFixtures.toast())
        assertTrue(noAgent.isFinishing)
    }

    @Test
    fun fromMainTabFetchesTheLicencePdfFromTheStaffSystemAndSubmitsIt() {
        val update = open(idCard = false, from = UpdateIDPhotoActivity.FROM_MAIN_TAB)
        // Coming from the main tab, the screen loads the licence PDF, its code and its long-term
        // validity from the staff system without any input.
        assertTrue(AppRule.waitFor { update.visibility(R.id.pdfview_zy_certi) == View.VISIBLE })
        assertEquals("ZY20260001", text(update, R.id.et_certi_code))
        assertEquals("长期有效", text(update, R.id.et_validity_period))
        assertEquals(View.VISIBLE, update.visibility(R.id.iv_zy_certi_close))

        update.click(R.id.tv_update)
        assertTrue(AppRule.waitFor { update.isFinishing })
        assertEquals(PersonalCenterActivity::class.java.name, AppRule.nextStarted())
        val stored = CertiFixtures.certi(backend, 909)
        assertTrue(stored.get("longEffective").asBoolean)
        // The submitted licence is stored as long-term, with a pdf file type.
        assertEquals("pdf", stored.getAsJsonArray("fileInfos")[0].asJsonObject.get("fileType").asString)
    }

    @Test
    fun staffSystemCopyFromTheDialogFillsBothIdCardSidesAndAMissingLicenceIsReported() {
        val idCard = open(idCard = true)
        idCard.click(R.id.iv_idcard_front_default)
        CertiFixtures.clickInDialog(R.id.tv_bottom_tpsl)   // 从人员管理系统获取
        assertTrue(AppRule.waitFor { idCard.visibility(R.id.iv_idcard_front) == View.VISIBLE && idCard.visibility(R.id.iv_idcard_back) == View.VISIBLE })
        assertEquals("2038-05-12", text(idCard, R.id.et_validity_period))

        // Changes the staff system's data before the second screen opens, so its licence fetch
        // finds nothing and the placeholder stays.
        backend.state.agentByCode("A0001")!!.getAsJsonArray("hmCertis").remove(1)   // no licence there
        val licence = open(idCard = false, from = UpdateIDPhotoActivity.FROM_MAIN_TAB)
        assertTrue(AppRule.waitFor { CertiFixtures.toast() == "人员管理系统未返回照片信息" })
        assertEquals(View.VISIBLE, licence.visibility(R.id.iv_zy_certi_default))
    }

    @Test
    fun licencePdfChosenFromFilesIsShownAndOtherFilesAreRefused() {
        val update = open(idCard = false)
        val pick = choose(update, R.id.iv_zy_certi_default, R.id.tv_middle2_tpsl)   // 文件
        // The file option uses SYSTEM_FILE_REQUEST and wraps a PDF-typed intent in EXTRA_INTENT,
        // as a chooser does.
        assertEquals(UpdateIDPhotoActivity.SYSTEM_FILE_REQUEST, pick.requestCode)
        assertEquals("application/pdf", pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)

        // A JPEG returned for the file request is refused with a toast, and the PDF view stays
        // gone. The same request answered with a PDF shows it and hides the placeholder.
        shadowOf(update).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(seed, "A0001_zy.jpg"))))
        assertEquals("请选择pdf文件", CertiFixtures.toast())
        assertEquals(View.GONE, update.visibility(R.id.pdfview_zy_certi))
        shadowOf(update).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(seed, "hm_A0001_zy.pdf"))))
        assertEquals(View.VISIBLE, update.visibility(R.id.pdfview_zy_certi))
        assertEquals(View.GONE, update.visibility(R.id.iv_zy_certi_default))
    }

    @Test
    fun albumPictureLargerThan1920x1080IsScaledDownKeepingItsShape() {
        val big = File(RuntimeEnvironment.getApplication().cacheDir, "big.jpg")
        // Written with ImageIO because the app must find a real 4000x3000 JPEG on disk to scale.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4000, 3000, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", big)
        val update = open(idCard = true)
        val album = choose(update, R.id.iv_idcard_front_default, R.id.tv_middle_tpsl)
        shadowOf(update).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(big)))
        val slot = File(update.getExternalFilesDir(""), "tpsl_certi/agent_idcard_front.jpg")
        val stored = javax.imageio.ImageIO.read(slot)
        // Height is the tighter limit: 3000/1080 ≈ 2.78 against 4000/1920 ≈ 2.08. The scale is
        // therefore 1080/3000 = 0.36, the width becomes 4000 × 0.36 = 1440, and the 4:3 shape is
        // kept.
        assertEquals(listOf(1440, 1080), listOf(stored.width, stored.height))
    }

    @Test
    fun downloadsDocumentWithANonNumericIdIsIgnoredAndTheScreenStays() {
        val downloads = "com.android.providers.downloads.documents"
        // DocumentsContract treats a Uri as a document only when its authority belongs to a
        // provider resolving PROVIDER_INTERFACE, so the downloads provider is registered with the
        // package manager first.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = downloads; packageName = "com.android.providers.downloads" } })
        val update = open(idCard = true)
        val album = choose(update, R.id.iv_idcard_front_default, R.id.tv_middle_tpsl)
        // The document id is not numeric. The screen must neither crash nor finish, and the front
        // slot keeps its placeholder.
        shadowOf(update).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildDocumentUri(downloads, "msf:12")))
        assertTrue(!update.isFinishing)
        assertEquals(View.GONE, update.visibility(R.id.iv_idcard_front))
        assertEquals(View.VISIBLE, update.visibility(R.id.iv_idcard_front_default))
    }

    @Test
    fun refusedUploadShowsTheServerMessageAndTheScreenStays() {
        val update = open(idCard = false, agentCode = "A0002")   // not the logged-in agent
        update.click(R.id.et_validity_period)
        CertiFixtures.clickInDialog(R.id.tv_top_tpsl)
        takePhoto(update, R.id.iv_zy_certi_default, "A0001_zy.jpg")
        update.click(R.id.tv_update)
        // The server's refusal text is shown as the toast. The screen stays open, and the licence
        // entry keeps its seeded picture path.
        assertTrue(AppRule.waitFor { CertiFixtures.toast() == "无权操作该代理人的资质信息" })
        assertTrue(!update.isFinishing)
        assertEquals("files/seed/A0001_zy.jpg", CertiFixtures.certi(backend, 909).getAsJsonArray("fileInfos")[0].asJsonObject.get("path").asString)
    }

    @Test
    fun datePickerOffersTodayToAHundredYearsOnAndCancelKeepsNoDate() {
        val update = open(idCard = true)
        update.click(R.id.et_validity_period)
        CertiFixtures.clickInDialog(R.id.tv_middle_tpsl)   // 选择日期
        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val year = picker.findViewById<com.contrarywind.view.WheelView>(R.id.year)
        val month = picker.findViewById<com.contrarywind.view.WheelView>(R.id.month)
        // 101 entries: the current year plus the next hundred, with the current year selected.
        assertEquals(101, year.itemsCount)
        assertEquals(0, year.currentItem)   // this year, the first one offered
        // Calendar.MONTH counts from 0, so in March (2) the wheel offers 12 - 2 = 10 months, March
        // through December.
        assertEquals(12 - java.util.Calendar.getInstance().get(java.util.Calendar.MONTH), month.itemsCount)   // no past months

        CertiFixtures.clickInDialog(R.id.tv_custom_picker_view_btn_cancel)
        assertTrue(!picker.isShowing)
        // Cancel leaves the field empty, so submit still reports the missing date.
        assertEquals("", text(update, R.id.et_validity_period))
        assertEquals("请选择证件有效期", submit(update))
    }
}
