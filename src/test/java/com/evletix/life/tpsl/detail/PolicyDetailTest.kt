/*
 * Drives the policy detail screen under Robolectric against a records backend started fresh for
 * each test, checking the list it shows, how the RTC config decides the remote record button, how
 * merging and removing policies changes the list and the photo files, how ID photos are picked or
 * taken, and how leaving behaves. Every test opens the screen through openDetail, which builds
 * from the backend's pending policies the same intent the pending list would send, then waits for
 * the list or a toast. The helpers lay the RecyclerView out at a fixed size so its rows exist as
 * child views, and redo that layout after each change. photoFile finds a photo as the
 * StringUtils.decode2MD5-named JPEG of a certificate code in the newest all-digit folder under the
 * app's external files.
 */
package com.evletix.life.tpsl.detail

import android.content.Intent
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.PolicyDetailActivity
import com.evletix.life.tpsl_sdk.photograph.IDPhotographyActivity
import com.evletix.life.tpsl_sdk.photograph.IDPhotographyView
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.google.gson.Gson
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A pending policy's detail and configs, merging and removing policies, the ID photos, leaving. */
@RunWith(RobolectricTestRunner::class)
class PolicyDetailTest {
    /**
     * Replaced in setUp for every test and closed in tearDown, so no test sees records another
     * test changed.
     */
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        // Shared app state is reset before the backend starts and the login runs, so an earlier
        // test's agent or configs cannot carry over.
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("demo-123")
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun detailShowsApplicantInsuredsProductsAndTheRemoteButtonOfTheRtcConfig() {
        val detail = openDetail(backend, "BN1001")
        // Collects the text of every TextView in the laid-out list, so a row's text can be matched
        // wherever it sits.
        val texts = texts(detail.findViewById(R.id.rv_tpsl))
        assertTrue(texts.any { it.startsWith("投保人 张三") })
        assertTrue("WL-安心终身寿险" in texts)
        assertTrue("PRT1 001" in texts)
        assertTrue("张三" in texts)   // the insured's name row
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tv_remote_record_tpsl).visibility)
        // Local recording stays off until every ID photo exists, and no photo has been picked in
        // this test.
        assertFalse(detail.findViewById<View>(R.id.tv_start_record_tpsl).isClickable)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.add_policy_tpsl).visibility)
        assertEquals("A0001", Configs.agent!!.agentCode)
    }

    @Test
    fun aPolicyWhoseRtcIsOffHasNoRemoteButton() {
        // The per-policy configs are stored on BN1001 before the screen opens, so its load already
        // reads RTC as off and hides the button that the org config shows in the first test.
        backend.state.policy("BN1001")!!.add("configs", com.google.gson.JsonParser.parseString("{\"RTC\": {\"on\": false}}"))
        val detail = openDetail(backend, "BN1001")
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tv_remote_record_tpsl).visibility)
    }

    @Test
    fun configWithoutRtcIsReported() {
        // With RTC gone from ORG01's configs the screen shows a toast, which toastText reads from
        // either toast form.
        backend.state.orgConfigs.getAsJsonObject("ORG01").remove("RTC")
        openDetail(backend, "BN1001")
        assertEquals("get rtcConfig fail", toastText())
    }

    @Test
    fun addingPoliciesMergesTheAllowedOnesAndRefusesOtherProducts() {
        val detail = openDetail(backend, "BN1001")
        // BN1001's applicant has two other pending policies, BN1002 and BN1007; the dialog offers
        // both and confirms both.
        addAllPolicies(detail)
        assertEquals("[UL] 产品暂不支持合并录制", toastText())
        // BN1002 is merged, so the list holds the header, BN1001 and BN1002, while BN1007's
        // product is refused with a toast.
        assertEquals(3, detail.findViewById<RecyclerView>(R.id.rv_tpsl).adapter!!.itemCount)   // header, BN1001, BN1002
        // applicantList holds the policies still on offer, so the refused BN1007 stays in it.
        assertEquals(listOf("BN1007"), detail.applicantList.map { it.busiNum })
    }

    @Test
    fun aMainPolicyWithAProductOutsideMergingCannotAddOthers() {
        // When the main policy's own product cannot be merged, the add button is shown but not
        // clickable.
        val detail = openDetail(backend, "BN1007")   // UL
        assertFalse(detail.findViewById<View>(R.id.add_policy_tpsl).isClickable)
    }

    @Test
    fun removingAnAddedPolicyDeletesOnlyItsOwnPhotosAndOffersItAgain() {
        val detail = openDetail(backend, "BN1001")
        addAllPolicies(detail)
        pickPhoto(detail, 0)   // the applicant 张三, also BN1001's insured
        pickPhoto(detail, 2)   // BN1002's insured 张小三
        // The insured of BN1002 only, so removing BN1002 must delete this file.
        val child = photoFile(detail, "110101201006010015")
        assertTrue(child.exists())
        // Row 0 is the header and row 1 is BN1001, so row 2 is the added BN1002.
        rows(detail)[2].findViewById<View>(R.id.iv_remove_policy_tpsl).performClick()
        assertEquals("移除后不能一同录制视频", AppRule.dialogText(R.id.tv_warning_tpsl))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        // Removal finishes asynchronously, so the test waits until only the header and BN1001
        // remain.
        assertTrue(AppRule.waitFor { detail.findViewById<RecyclerView>(R.id.rv_tpsl).adapter!!.itemCount == 2 })
        assertFalse(child.exists())
        // The applicant's photo survives because BN1001, which stays, still needs it.
        assertTrue(photoFile(detail, "110101198001010011").exists())
        assertEquals(listOf("BN1002", "BN1007"), detail.applicantList.map { it.busiNum })   // newest first
    }

    @Test
    fun removingAPolicyInsuringTheApplicantKeepsTheApplicantPhoto() {
        val detail = openDetail(backend, "BN1002")
        addAllPolicies(detail)   // BN1001 insures the applicant 张三
        pickPhoto(detail, 0)   // the applicant, shared with BN1001's insured
        pickPhoto(detail, 1)   // BN1002's insured 张小三
        val applicant = photoFile(detail, "110101198001010011")
        assertTrue(applicant.exists())
        // BN1002 is the main policy here, so the added BN1001 is found by its row text rather than
        // by position.
        rows(detail).single { "PRT1 001" in texts(it) }.findViewById<View>(R.id.iv_remove_policy_tpsl).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertTrue(AppRule.waitFor { detail.findViewById<RecyclerView>(R.id.rv_tpsl).adapter!!.itemCount == 2 })
        // The applicant photo is kept because the applicant stays on the screen even when a
        // removed policy insured the same person.
        assertTrue(applicant.exists())
    }

    @Test
    @Config(shadows = [JpegCamera::class])
    fun cameraChoiceTakesThePhotoOnTheIdPhotographyScreen() {
        // This uses the camera instead of the album: the middle option of the picture dialog
        // starts IDPhotographyActivity.
        val detail = openDetail(backend, "BN1002")
        photoViews(detail)[1].performClick()   // the insured 张小三
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_picture_select_dialog_middle_tpsl).performClick()
        val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(IDPhotographyActivity::class.java.name, request.component!!.className)
        // The extra defaults to true here, so this proves the screen set it to false for an
        // insured.
        assertFalse(request.getBooleanExtra("is_applicant", true))
        val path = request.getStringExtra("file_path")!!
        // The path names the photo after the insured's certificate code the same way photoFile
        // does.
        assertTrue(path.endsWith("/" + StringUtils.decode2MD5("110101201006010015") + ".jpg"))

        // Built from the captured request, so the camera screen gets the same extras the detail
        // sent.
        val camera = Robolectric.buildActivity(IDPhotographyActivity::class.java, request).setup().get()
        val holder = shadowOf(camera.findViewById<SurfaceView>(R.id.sv_tpsl)).fakeSurfaceHolder
        // The screen registers its surface callbacks asynchronously; once they exist,
        // surfaceCreated is called on each by hand.
        assertTrue(AppRule.waitFor { holder.callbacks.isNotEmpty() })
        holder.callbacks.forEach { it.surfaceCreated(holder) }   // the preview surface is up
        // The last child of the root is taken as the IDPhotographyView overlay that holds the
        // shutter area.
        val overlay = camera.findViewById<ViewGroup>(R.id.rl_root_tpsl).let { it.getChildAt(it.childCount - 1) }
        // Measured and laid out at a fixed 1280×720 before its private takePicRect is read by
        // reflection.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        overlay.layout(0, 0, 1280, 720)
        val shutter = IDPhotographyView::class.java.getDeclaredField("takePicRect").apply { isAccessible = true }.get(overlay) as Rect
        // A single ACTION_DOWN at the centre of that area is enough to take the picture through
        // JpegCamera and finish with the saved file.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, shutter.exactCenterX(), shutter.exactCenterY(), 0))
        assertTrue(camera.isFinishing)
        assertTrue(File(path).length() > 0)

        // The camera's result intent is handed back to the detail as the answer to the request it
        // started.
        shadowOf(detail).receiveResult(request, android.app.Activity.RESULT_OK, shadowOf(camera).resultIntent)
        layout(detail.findViewById(R.id.rv_tpsl))
        // Row 1 is the insured's row, whose photo hint disappears once the photo exists.
        assertEquals(View.GONE, rows(detail)[1].findViewById<View>(R.id.ll_hint_tpsl).visibility)
    }

    @Test
    fun recordButtonsEnableOnlyWhenEveryPhotoExists() {
        val detail = openDetail(backend, "BN1002")   // applicant 张三, insured 张小三
        val local = detail.findViewById<View>(R.id.tv_start_record_tpsl)
        val remote = detail.findViewById<View>(R.id.tv_remote_record_tpsl)
        // With only the applicant's photo both buttons stay off; the insured's photo in row 1
        // turns both on.
        pickPhoto(detail, 0)
        assertFalse(local.isClickable || remote.isClickable)
        pickPhoto(detail, 1)
        assertTrue(local.isClickable && remote.isClickable)
    }

    @Test
    fun leavingWithPhotosAsksAndDeletesTheFolder() {
        val detail = openDetail(backend, "BN1001")
        pickPhoto(detail, 0)
        // The folder holding the photo, which leaving with photos must delete.
        val folder = photoFile(detail, "110101198001010011").parentFile!!
        // Because a photo exists, back opens a warning dialog instead of finishing.
        detail.onBackPressed()
        assertEquals("退出将不保存已添加内容", AppRule.dialogText(R.id.tv_warning_tpsl))
        assertFalse(detail.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertFalse(folder.exists())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun leavingWithoutPhotosClosesAtOnce() {
        val detail = openDetail(backend, "BN1001")
        // With no photo picked, back finishes at once without a dialog.
        detail.onBackPressed()
        assertTrue(detail.isFinishing)
    }

    /** The host's camera hands over a real JPEG (Robolectric's own gives no bytes). */
    @Implements(Camera::class)
    class JpegCamera : ShadowCamera() {
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            // The shutter callback runs first, then the JPEG callback; the raw callback is never
            // called.
            shutter?.onShutter()
            // An 800×600 black image encoded by the JVM's ImageIO, so the screen gets bytes it can
            // save.
            val image = java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB)
            val bytes = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
            // The camera argument is null, so the screen must not depend on it here.
            jpeg?.onPictureTaken(bytes, null)
        }
    }

    /**
     * Helpers shared by the tests; each one that changes the screen re-lays out the list before
     * returning.
     */
    companion object {
        /** AddPolicyView → AddPolicyDialog: select all, confirm; waits for the answer. */
        fun addAllPolicies(detail: PolicyDetailActivity) {
            detail.findViewById<View>(R.id.add_policy_tpsl).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            // The select-all label must count exactly the two other pending policies of the
            // applicant, as set up by openDetail.
            assertEquals("全选(2项)", dialog.findViewById<TextView>(R.id.tv_total_num_tpsl).text.toString())
            dialog.findViewById<View>(R.id.iv_select_all_tpsl).performClick()
            dialog.findViewById<View>(R.id.tv_confirm_tpsl).performClick()
            // Waits until a policy has left applicantList or a toast has appeared; the result is
            // ignored, so the caller's assertions decide.
            AppRule.waitFor { detail.applicantList.size < 2 || ShadowToast.shownToastCount() > 0 }
            layout(detail.findViewById(R.id.rv_tpsl))
        }

        /** The list's rows (0 = the applicant header). */
        fun rows(detail: PolicyDetailActivity): List<View> = detail.findViewById<RecyclerView>(R.id.rv_tpsl).let { rv ->
            layout(rv)
            (0 until rv.childCount).map { rv.getChildAt(it) }
        }

        /** The photo images in list order: the applicant's, then each policy's insureds. */
        fun photoViews(detail: PolicyDetailActivity): List<View> = rows(detail).flatMap { withId(it, R.id.iv_idPic_tpsl) }

        /**
         * Depth-first over v and all its descendants, so the matches come in list order and,
         * within a row, in view-tree order.
         */
        private fun withId(v: View, id: Int): List<View> =
            (if (v.id == id) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { withId(g.getChildAt(it), id) } } ?: emptyList())

        /** Where the detail keeps the ID photo of [certiCode]: its newest folder under the app's files. */
        fun photoFile(detail: PolicyDetailActivity, certiCode: String): File {
            // Takes the largest name among folders named only by digits, comparing names as
            // strings; !! fails the test when no such folder exists.
            val folder = detail.getExternalFilesDir("")!!.listFiles()!!.filter { it.isDirectory && it.name.all(Char::isDigit) }.maxByOrNull { it.name }!!
            return File(folder, StringUtils.decode2MD5(certiCode) + ".jpg")
        }

        /** Taps the [index]th photo, chooses the album and returns a picked gallery image. */
        fun pickPhoto(detail: PolicyDetailActivity, index: Int) {
            photoViews(detail)[index].performClick()
            // The bottom option of the picture dialog is the album, which starts an ACTION_PICK
            // intent instead of the camera screen.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_picture_select_dialog_bottom_tpsl).performClick()
            val pick = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(Intent.ACTION_PICK, pick.action)
            // The picked file lives beside the app's external files folder under DCIM, one per
            // index.
            val image = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!.parentFile, "DCIM/id$index.jpg")
            image.parentFile!!.mkdirs()
            // Six bytes, the last being the index, so each picked image has different content.
            image.writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, index.toByte()))
            // Answers the pick with the file's URI, as a gallery would.
            shadowOf(detail).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            layout(detail.findViewById(R.id.rv_tpsl))
        }

        /** Opens the detail of [busiNum] as the pending list does (PendingFragment.navigate, status W). */
        fun openDetail(backend: RecordsBackend, busiNum: String): PolicyDetailActivity {
            val gson = Gson()
            // The backend's pending policies with status W of agent A0001, read into the same
            // model the pending list uses.
            val pending = backend.state.policiesOf("A0001", setOf("W")).map { gson.fromJson(it, PolicyListItem::class.java) }
            // Cleared so the add dialog starts with nothing selected.
            pending.forEach { it.isSelected = false }
            // single fails the test when the policy is absent or listed twice.
            val item = pending.single { it.busiNum == busiNum }
            // Other policies of the same applicant name, except customer-service ones and the
            // opened one; for BN1001 these are BN1002 and BN1007.
            val others = ArrayList(pending.filter { it.applicant.name == item.applicant.name && !it.isCustomerService && it != item })
            val intent = Intent(RuntimeEnvironment.getApplication(), PolicyDetailActivity::class.java)
                .putExtra("applicant", item).putExtra("scan_date_time", item.policyDateTime)
                .putExtra("applicant_name", item.applicant.name).putExtra("applicant_gender", item.applicant.gender)
                .putExtra("record_type", item.recordType).putParcelableArrayListExtra("applicant_list", others)
            // setup runs create, start and resume, so the screen starts loading its detail at
            // once.
            val detail = Robolectric.buildActivity(PolicyDetailActivity::class.java, intent).setup().get()
            // Waits for either a filled list or a toast; configWithoutRtcIsReported depends on the
            // toast branch.
            AppRule.waitFor { (detail.findViewById<RecyclerView>(R.id.rv_tpsl).adapter?.itemCount ?: 0) > 0 || ShadowToast.shownToastCount() > 0 }
            layout(detail.findViewById(R.id.rv_tpsl))
            return detail
        }

        /** Lays the list out on a phone-sized area so its rows exist as views. */
        fun layout(v: View) {
            // A tall exact height lets the RecyclerView bind every row as a child at once; without
            // layout it has no children to find.
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
            v.layout(0, 0, 1080, 6000)
        }

        /**
         * Depth-first text of every TextView, including subclasses such as buttons; other leaf
         * views add nothing.
         */
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        /** The latest toast's text, also for the app's CustomToast (a view with tv_content_tpsl). */
        fun toastText(): String? = ShadowToast.getLatestToast()?.let { toast ->
            toast.view?.findViewById<TextView>(R.id.tv_content_tpsl)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()
        }
    }
}
