/*
 * Drives RectifyActivity under Robolectric against a local RecordsBackend. setUp starts the
 * backend, routes HTTPS through its trusting socket factory and logs in. Each test then opens the
 * screen with a pending-list intent and asserts on views, toasts, dialogs and the next started
 * activity. Asynchronous loads are awaited with AppRule.waitFor. Some tests edit backend state
 * before the screen opens, such as the agent's check type or an empty detail route, to steer which
 * branch the screen takes.
 */
package com.evletix.life.tpsl.rectify

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.RecordsBackend
import cn.jzvd.JzvdStd
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.Screens
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.rectify.RectifyActivity
import com.evletix.life.tpsl_sdk.rectify.fragment.RectifyCheckResultFragment
import com.evletix.life.tpsl_sdk.utils.Configs
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import android.widget.EditText
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.dialog.AgentIdentityVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog
import com.evletix.life.tpsl_sdk.faceverify.FaceVerifyActivity
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.rtc.MeetingActivity
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The rectification screen of a case in state L (BN1003 / C1003) against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class RectifyTest {
    /**
     * A new backend per test, closed in tearDown; tests read and change its state directly.
     */
    private lateinit var backend: RecordsBackend
    /**
     * Holds the JVM-wide default factory so tearDown can put it back and the override does not
     * reach other test classes.
     */
    private lateinit var systemTls: SSLSocketFactory

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        // Glide fetches the thumbnail with HttpURLConnection, which checks the certificate like a device would.
        systemTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The override is process-wide and is set before any screen starts loading.
        HttpsURLConnection.setDefaultSSLSocketFactory(RecordsBackend.trustingContext().socketFactory)
        AppRule.loginAs("demo-123")
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
        // The default factory is restored before the backend stops answering.
        backend.close()
    }

    /** RectifyActivity as the pending list opens it for a row in state L. */
    private fun fromPending(recordType: String = "NB"): RectifyActivity = Screens.start(
        Intent(RuntimeEnvironment.getApplication(), RectifyActivity::class.java)
            .putExtra("policy_num_list", "BN1003").putExtra("contNo", "C1003").putExtra("scan_date_time", "2026-11-20 15:00:00")
            .putExtra("applicant_name", "李四").putExtra("applicant_gender", 2).putExtra("record_type", recordType)
    ) as RectifyActivity

    /**
     * Fails with an exception if the id is not found in the activity.
     */
    private fun RectifyActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The rows of the QC list, laid out: header text, then "step | reason" per failed point. */
    private fun RectifyActivity.qcRows(): List<String> {
        // single() fails unless exactly one result fragment is attached; requireView throws if its
        // view is not yet created.
        val list = supportFragmentManager.fragments.filterIsInstance<RectifyCheckResultFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.rv_tpsl)
        // Measuring and laying out by hand makes the list bind its rows, so childCount reflects
        // them. AT_MOST 5000 lets the list take only the height its rows need.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        // A row that has tv_fail_hint_tpsl is the header. Any other row is rendered as "step |
        // reason", the form the first test's expected list uses.
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.tv_fail_hint_tpsl)?.text?.toString()
                ?: "${row.findViewById<TextView>(R.id.tv_step_name_tpsl).text} | ${row.findViewById<TextView>(R.id.tv_fail_reason_tpsl).text}"
        }
    }

    @Test
    fun showsTheQcResultWithItsVideoAndFailedPointsAndSwitchesTabs() {
        val activity = fromPending()
        assertEquals("整改", activity.text(R.id.tv_title_tpsl))
        assertEquals("质检结果", activity.text(R.id.tv_preview_result_tpsl))
        assertEquals("投保单信息", activity.text(R.id.tv_policy_detail_tpsl))
        val player = activity.findViewById<JzvdStd>(R.id.video_view_tpsl)
        // Waits for both the video source and the loaded thumbnail, since both arrive after the
        // screen opens.
        assertTrue(AppRule.waitFor { player.jzDataSource != null && player.thumbImageView.drawable != null })
        // The media path is built from contNo C1003, used as both the folder and the file name.
        assertTrue(player.jzDataSource.currentUrl.toString().endsWith("/outer/easyrecord/media/C1003/C1003.mp4"))
        // The header comes first, then one row per failed point.
        assertEquals(listOf("2项不通过", "风险提示宣读 | 原因: 未完整宣读犹豫期及退保损失", "投保人签名 | 原因: 签名时投保人未在画面内"), activity.qcRows())

        // Clicking the policy label turns the pager to page 1 and moves the selected state from
        // the result label to the policy label.
        activity.findViewById<View>(R.id.tv_policy_detail_tpsl).performClick()
        assertEquals(1, activity.findViewById<ViewPager>(R.id.vp_tpsl).currentItem)
        assertTrue(activity.findViewById<View>(R.id.tv_policy_detail_tpsl).isSelected)
        assertFalse(activity.findViewById<View>(R.id.tv_preview_result_tpsl).isSelected)
    }

    @Test
    fun expiredLoginGivesTheReLoginToastAndDisablesRecording() {
        // Set after setUp's login, so the screen's requests carry a token the test expects the
        // backend to reject.
        Configs.accessToken = "expired"
        val activity = fromPending()
        // Waits until at least two toasts have shown before looking for the re-login text among
        // them.
        assertTrue(AppRule.waitFor { ShadowToast.shownToastCount() >= 2 })
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.re_login_tpsl)))
        // With the login expired, local recording stays unclickable and the remote entry stays
        // hidden.
        assertFalse(activity.findViewById<View>(R.id.tv_record_tpsl).isClickable)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_remote_record_tpsl).visibility)
        // without policy details there is no room to ask for
        activity.findViewById<View>(R.id.tv_remote_record_tpsl).performClick()
        // performClick still runs the listener on a GONE view; the listener reports that the
        // policy details are empty.
        assertTrue(ShadowToast.showedToast("会议进入失败, 保单详情为空"))
    }

    @Test
    fun caseWithoutQcResultShowsTheServersMessageAndNoVideo() {
        // A POS-PS case with no scan date or applicant extras, for which the backend has no QC
        // result.
        val activity = Screens.start(
            Intent(RuntimeEnvironment.getApplication(), RectifyActivity::class.java)
                .putExtra("policy_num_list", "BN1004").putExtra("contNo", "C1004").putExtra("record_type", "POS-PS")
        ) as RectifyActivity
        // The record type changes the second tab's label.
        assertEquals("保全信息", activity.text(R.id.tv_policy_detail_tpsl))
        assertTrue(AppRule.waitFor { ShadowToast.showedToast("暂无质检结果") })
        // No video source is set when there is no result.
        assertEquals(null, activity.findViewById<JzvdStd>(R.id.video_view_tpsl).jzDataSource)
        // An adapter is set but holds no rows; the !! fails if none was set.
        assertEquals(0, supportFragments(activity).filterIsInstance<RectifyCheckResultFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.rv_tpsl).adapter!!.itemCount)
    }

    @Test
    fun backReturnsToTheMainScreen() {
        val activity = fromPending()
        activity.findViewById<View>(R.id.iv_back_tpsl).performClick()
        // nextStartedActivity removes and returns the next start recorded on the application. Back
        // is expected to start MainTabActivity with CLEAR_TOP.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainTabActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    // ---- The policy tab and re-recording from it go on with the detail endpoints (DetailRoutes: returnMessage,
    // configs/bybusinum, identitycheck/session, identityCheck/sms, rtc/app/room).

    /** How the agent must prove who they are (DetailRoutes' seed field): 0 none, 1 face, 2 SMS, 3 face or SMS. */
    private fun agentCheck(checkType: Int) = backend.state.agentByCode("A0001")!!.getAsJsonObject("identityCheck").addProperty("checkType", checkType)

    /** The texts the backend sent (DetailRoutes keeps them in BackendState.sms). */
    @Suppress("UNCHECKED_CAST")
    private fun sentSms() = backend.state.javaClass.getMethod("getSms").invoke(backend.state) as List<JsonObject>

    /**
     * The remote-record entry turning visible is used as the sign that details and the RTC config
     * have arrived. The wait's result is returned for the caller to assert.
     */
    private fun detailsLoaded(activity: RectifyActivity) =
        AppRule.waitFor { activity.findViewById<View>(R.id.tv_remote_record_tpsl).visibility == View.VISIBLE }

    /**
     * Returns null if nothing started within the wait; callers then fail on !!.
     */
    private fun started(): Intent? {
        var intent: Intent? = null
        // The lambda both stores and tests the intent, because each nextStartedActivity call
        // removes what it returns.
        AppRule.waitFor { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        return intent
    }

    /**
     * reified lets the is-check run against T at runtime. Only the newest dialog is looked at, so
     * a dialog opened after the wanted one hides it.
     */
    private inline fun <reified T> dialog(): T {
        assertTrue(AppRule.waitFor { ShadowDialog.getLatestDialog() is T && ShadowDialog.getLatestDialog().isShowing })
        return ShadowDialog.getLatestDialog() as T
    }

    @Test
    fun policyTabShowsTheDetailsAndTheRtcConfigOffersRemoteRecording() {
        val activity = fromPending()
        assertTrue(detailsLoaded(activity))
        assertTrue(activity.findViewById<View>(R.id.tv_record_tpsl).isClickable)
        // More than one row in the detail list shows the details reached it.
        val details = supportFragments(activity).filterIsInstance<com.evletix.life.tpsl_sdk.rectify.fragment.RectifyPolicyDetailFragment>().single()
        assertTrue(details.requireView().findViewById<RecyclerView>(R.id.rv_tpsl).adapter!!.itemCount > 1)
    }

    private fun supportFragments(activity: RectifyActivity) = activity.supportFragmentManager.fragments

    @Test
    fun emptyPolicyDetailIsReportedAndRecordingStaysOff() {
        // Replaces the detail route with an empty JSON array before the screen opens, so the very
        // first load sees no details.
        backend.route("POST", "outer/easyrecord/api/interface/AccessDetailsController/returnMessage") { com.google.gson.JsonArray() }
        val activity = fromPending()
        assertTrue(AppRule.waitFor { ShadowToast.showedToast("保单详情为空") })
        // Empty details are reported, but the screen stays open.
        assertFalse(activity.isFinishing)
        assertFalse(activity.findViewById<View>(R.id.tv_record_tpsl).isClickable)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_remote_record_tpsl).visibility)
    }

    @Test
    fun localReRecordAfterTheSmsCheckOpensRecordingFromRectify() {
        val activity = fromPending()
        assertTrue(detailsLoaded(activity))
        // Record opens the identity dialog; SMS is chosen, then the code is read from the last
        // text the backend kept.
        activity.findViewById<View>(R.id.tv_record_tpsl).performClick()
        dialog<AgentIdentityVerifyDialog>().findViewById<View>(R.id.tv_sms_verify_tpsl).performClick()
        val sms = dialog<SmsVerifyDialog>()
        // The first run of six digits in the text is the code; !! fails if there is none.
        val code = Regex("\\d{6}").find(sentSms().last().get("text").asString)!!.value
        // The code is typed one digit at a time and no button is pressed, so the dialog is
        // expected to act once the field is full.
        sms.findViewById<EditText>(R.id.et_verification_code_tpsl).let { field -> code.forEach { field.append(it.toString()) } }
        val intent = started()!!
        assertEquals(RecordActivity::class.java.name, intent.component!!.className)
        assertEquals("rectify", intent.getStringExtra("page_from"))
        // Only this case's BN1003 is passed on.
        assertEquals(arrayListOf("BN1003"), intent.getStringArrayListExtra("policy_num_list"))
        // 李四 is applicant (role 2) and insured (role 3)
        assertEquals(listOf(2 to "110101197502020022", 3 to "110101197502020022"), intent.getParcelableArrayListExtra<RoleEntity>("id_num")!!.map { it.role to it.certiCode })
        assertTrue(intent.getStringExtra("session_id")!!.isNotEmpty())
        // The local re-record closes the rectify screen, while the remote path below leaves it
        // open.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteReRecordWithoutCheckLogsIntoTheMeetingAndOpensIt() {
        // With checkType 0, the remote click goes straight to the meeting with no dialog.
        agentCheck(0)
        val activity = fromPending()
        assertTrue(detailsLoaded(activity))
        activity.findViewById<View>(R.id.tv_remote_record_tpsl).performClick()
        val intent = started()!!
        assertEquals(MeetingActivity::class.java.name, intent.component!!.className)
        assertEquals("rectify", intent.getStringExtra("page_from"))
        // userId is the code of the agent whose check type the test edits.
        assertEquals("A0001", intent.getStringExtra("userId"))
        // The room id comes from the backend; the test only requires it to be positive.
        assertTrue(intent.getIntExtra("roomId", 0) > 0)
        assertEquals(arrayListOf("BN1003"), intent.getStringArrayListExtra("policy_num_list"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun faceCheckBeforeARemoteReRecordOpensFaceVerificationWithTheRoom() {
        // checkType 1 allows face only, so the choice dialog hides its SMS entry.
        agentCheck(1)
        val activity = fromPending()
        assertTrue(detailsLoaded(activity))
        activity.findViewById<View>(R.id.tv_remote_record_tpsl).performClick()
        val choice = dialog<AgentIdentityVerifyDialog>()
        assertEquals(View.GONE, choice.findViewById<View>(R.id.tv_sms_verify_tpsl).visibility)
        choice.findViewById<View>(R.id.tv_face_verify_tpsl).performClick()
        val intent = started()!!
        assertEquals(FaceVerifyActivity::class.java.name, intent.component!!.className)
        // The default true makes a missing extra fail, so false must actually be sent for the
        // remote path.
        assertFalse(intent.getBooleanExtra("local_record", true))
        assertTrue(intent.getIntExtra("roomId", 0) > 0)
        assertTrue(intent.getStringExtra("user_sign")!!.isNotEmpty())
        assertEquals("rectify", intent.getStringExtra("page_from"))
    }
}
