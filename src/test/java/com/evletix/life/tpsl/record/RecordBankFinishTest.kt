/*
 * Runs a bank recording, either new or a rectification, from BankCreateRecordActivity through
 * RecordActivity to the BankRecordActivity that follows it, and checks where the result is kept.
 * recordedFrom does the shared part for both tests. It gives the device a GPS fix and starts the
 * create screen with the given extras. It then catches the RecordActivity intent that screen
 * issues, builds that activity, records its one step and confirms stopping from the review. Each
 * test then checks the bank records saved through SPUtils and the fake backend's policy state.
 */
package com.evletix.life.tpsl.record

import android.content.Intent
import android.view.View
import backend.RecordRoutes
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.Screens
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.record.BankCreateRecordActivity
import com.evletix.life.tpsl_sdk.bank.record.BankRecordActivity
import com.evletix.life.tpsl_sdk.bank.rectify.BankRectifyQueryActivity
import com.evletix.life.tpsl_sdk.bank.service.model.BankRecord
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.service.model.RecordResult
import com.evletix.life.tpsl_sdk.utils.GsonUtils
import com.evletix.life.tpsl_sdk.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A bank recording, new or a rectification, run through RecordActivity to its finish. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = [ShadowNv21Jpeg::class])
class RecordBankFinishTest : RecordTestBase() {
    /**
     * The base setUp logs in with this code before each test, so every test here runs as this user
     * rather than the base default.
     */
    override val authCode = "bank-456"

    /**
     * A null parse result becomes an empty list, so the single() calls below fail on the count
     * instead of on a null.
     */
    private fun saved(): List<BankRecord> = GsonUtils.parseArray(SPUtils.getBankRecord(app), BankRecord::class.java) ?: emptyList()

    /** The next start of [cls] the app asks for (others are passed over). */
    private fun startOf(cls: Class<*>): Intent {
        var next: Intent? = null
        // Each poll pops the next started activity from the shadow application and keeps it only
        // if its class matches, so intents for other screens are consumed and dropped. A later
        // call cannot see them.
        assertTrue(AppRule.waitFor(10000) { next = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name }; next != null })
        return next!!
    }

    /**
     * BankCreateRecordActivity opened with [extras] hands over to RecordActivity, which records its one step and is
     * stopped from the review.
     */
    private fun recordedFrom(extras: Intent): Pair<Intent, RecordActivity> {
        // The bank organisation's watermark shows the place: the device has a fix.
        gpsFixInShanghai()
        // setClass changes the caller's Intent and returns it, so the extras travel unchanged to
        // BankCreateRecordActivity.
        val create = Screens.start(extras.setClass(app, BankCreateRecordActivity::class.java))
        // Robolectric only records the start, so the RecordActivity intent is caught here and
        // built by hand below.
        val intent = startOf(RecordActivity::class.java)
        assertTrue(create.isFinishing)
        // It is added to controllers so that tearDown pauses, stops and destroys it.
        val launched = Robolectric.buildActivity(RecordActivity::class.java, intent).setup().also { controllers += it }.get()
        // Because an activity is passed, the busiNums argument only feeds default values that are
        // never used, so an empty list is enough.
        val activity = recording(emptyList(), activity = startTapped(activity = launched))
        assertTrue(AppRule.waitFor(15000) { activity.visible(R.id.tv_next_step_tpsl) })
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_preview_result_tpsl) })
        activity.findViewById<View>(R.id.ll_preview_result_tpsl).findViewById<View>(R.id.tv_stop_recording_tpsl).performClick()
        // Confirms the stop dialog, which ends the recording and hands over to the bank record
        // screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        // The intent is returned so a test can compare its extras, such as dir_path, with what was
        // stored.
        return intent to activity
    }

    @Test
    fun newBankRecordingIsKeptOnTheDeviceUnderATemporaryNumber() {
        val (intent, activity) = recordedFrom(Intent().putExtra("bank_json", """{"appntName":"郑十","bankCode":"ABC",
            "bankSellWay":"1","chargeType":"2","chargeYear":"10","coveragePeriod":"Y","coverageYear":"20","holderInsuredOne":"Y",
            "periodPrem":"5000","productCode":"PC03","productCodeName":"鑫享两全保险"}"""))
        // A new bank recording goes on to BankRecordActivity, as the rectification does.
        startOf(BankRecordActivity::class.java)
        assertTrue(activity.isFinishing)
        val record = saved().single()
        // The actual number is the failure message, so a mismatch shows what was generated.
        assertTrue(record.tempContNo!!, record.tempContNo!!.matches(Regex("bank-\\d+")))
        assertNull(record.contNo)
        assertFalse(record.isRectify)
        assertEquals(listOf("郑十", "鑫享两全保险", "ABC"), listOf(record.appntName, record.productName, record.bankCode))
        // The directory is stored under the temporary number and must be the same one the create
        // screen gave RecordActivity.
        assertEquals(intent.getStringExtra("dir_path"), SPUtils.getRecordDirPath(app, record.tempContNo!!))
        val result = GsonUtils.parseObject(SPUtils.getPreviewResult(app, record.tempContNo!!), RecordResult::class.java)!!
        assertEquals(record.tempContNo, result.contNo)
        // Nothing is reported yet: the policy is bound when the recording is uploaded.
        assertTrue(RecordRoutes.state(backend).completions.isEmpty())
        // The seed policy keeps its status "W", so finishing a new recording changes nothing on
        // the server.
        assertEquals("W", backend.state.policy("BT00001")!!.get("recordStatus").asString)
    }

    @Test
    fun rectifyRecordingIsReportedSavedAndClosesTheOrder() {
        // The query screen is opened first so the last assertion can see that the rectification
        // closes it.
        val query = Screens.start(Intent(app, BankRectifyQueryActivity::class.java))
        // As BankPolicyDetailActivity starts a rectification of the seed's failed policy BK2001.
        val (_, activity) = recordedFrom(Intent().putExtra("from", "bank_rectify").putExtra("page_from", "bank_rectify")
            .putExtra("businums", "BK2001").putExtra("record_type", "NB").putExtra("applicant_name", "周八")
            .putExtra("product_name", "稳盈年金保险").putExtra("bank_code", "ICBC").putExtra("apply_or_policy_code", "A20261201000001"))
        startOf(BankRecordActivity::class.java)
        assertTrue(activity.isFinishing)
        val policy = backend.state.policy("BK2001")!!
        // Unlike a new bank recording, a rectification reports completion at once and the policy
        // moves to "K".
        assertEquals("K", policy.get("recordStatus").asString)
        val contNo = policy.get("contNo").asString
        // The server gives the policy a new contract number, different from the seed's.
        assertNotEquals("BC90001", contNo)
        assertEquals("BK2001", RecordRoutes.state(backend).completions.single().get("busiNums").asString)
        val record = saved().single()
        // For a rectification the saved record uses the server's number as both its temporary and
        // its real number.
        assertEquals(listOf(contNo, contNo), listOf(record.tempContNo, record.contNo))
        assertTrue(record.isRectify)
        // Carried over from the apply_or_policy_code extra.
        assertEquals("A20261201000001", record.applyOrPolicyCode)
        assertTrue(query.isFinishing)
    }
}
