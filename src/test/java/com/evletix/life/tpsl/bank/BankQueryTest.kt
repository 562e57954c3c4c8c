/*
 * Robolectric tests that drive the bank agent's screens against a local RecordsBackend: the main
 * menu and its tiles, a refused camera permission, picking a bank from the server's list, the
 * QC-result query and the rectification order. Every test starts from fresh singletons, a newly
 * started backend and a login as bank-456, and tearDown closes the backend. Screens are opened
 * through Screens.start with an intent retargeted to the wanted class. Results between screens are
 * carried by hand: the caller's shadow gives the started-for-result intent, and the picker's
 * result code and intent go back through receiveResult. fill chains these steps so a query screen
 * holds a bank and a number before a test taps query.
 */
package com.evletix.life.tpsl.bank

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.Screens
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.BankMainActivity
import com.evletix.life.tpsl_sdk.bank.detail.BankPolicyDetailActivity
import com.evletix.life.tpsl_sdk.bank.inspect.BankInspectQueryActivity
import com.evletix.life.tpsl_sdk.bank.record.BankCreateRecordActivity
import com.evletix.life.tpsl_sdk.bank.record.BankRecordActivity
import com.evletix.life.tpsl_sdk.bank.rectify.BankRectifyQueryActivity
import com.evletix.life.tpsl_sdk.bank.select.BankSelectActivity
import com.evletix.life.tpsl_sdk.utils.Configs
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowAlertDialog
import android.app.AlertDialog
import com.evletix.life.tpsl_sdk.permissiondispatcher.ShadowPermissionActivity

/** The bank menu, picking a bank, the QC-result query and the rectification order. */
@RunWith(RobolectricTestRunner::class)
class BankQueryTest {
    /**
     * Started anew in every setUp and closed in tearDown, so no test sees another's backend state.
     */
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        // Setup runs in this order: singletons, then backend, then the login, which the menu test
        // reads back as login mode BANK.
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("bank-456")
    }

    @After
    fun tearDown() = backend.close()

    /**
     * setClass overrides the component even when an intent captured from another screen is passed
     * in, so its extras are reused as they are; cast fails if Screens.start returns a different
     * activity type.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        cls.cast(Screens.start(intent.setClass(RuntimeEnvironment.getApplication(), cls)))

    /** Picks [bankName] through the bank list the query screen opens for its result, then types [code]. */
    private fun fill(query: Activity, bankName: String, code: String) {
        query.findViewById<EditText>(R.id.et_bank_name).performClick()
        // The bank field's click starts the picker for a result; its intent is kept so the answer
        // can later be matched to this request.
        val asked = shadowOf(query).nextStartedActivityForResult
        // Taking the start from AppRule's record as well keeps it from showing up in later
        // AppRule.nextStarted checks, such as the null expected after an unknown policy.
        AppRule.nextStarted()   // the same start, as the application saw it
        val select = open(BankSelectActivity::class.java, asked.intent)
        val list = select.findViewById<RecyclerView>(R.id.rv_tpsl)
        // The list fills asynchronously, so this waits until the adapter has at least one item.
        assertTrue(AppRule.waitFor { (list.adapter?.itemCount ?: 0) > 0 })
        // Without a measure and layout pass the RecyclerView creates no child views, childCount
        // stays 0 and first below would throw NoSuchElementException.
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        // Only rows laid out within the 720 by 1280 window are searched; if none shows bankName,
        // first throws.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_bank_name).text == bankName }
        row.performClick()
        // Tapping a row finishes the picker; its result is then handed to the query screen, in
        // place of the framework delivering onActivityResult.
        assertTrue(select.isFinishing)
        val result = shadowOf(select)
        shadowOf(query).receiveResult(asked.intent, result.resultCode, result.resultIntent)
        // The number is typed after the bank; an empty code leaves the field empty, which the
        // button test relies on.
        query.findViewById<EditText>(R.id.et_policy_number).setText(code)
    }

    /**
     * Pops the next start from the application's shadow and returns null when there is none, so
     * callers first wait on peekNextStartedActivity.
     */
    private fun startedIntent(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun bankAgentGetsTheMenuWhoseTilesOpenTheThreeFlows() {
        assertEquals("BANK", Configs.loginMode)
        val menu = open(BankMainActivity::class.java)
        assertFalse(menu.isFinishing)
        mapOf(R.id.view_new_record to BankRecordActivity::class.java, R.id.view_rectify to BankRectifyQueryActivity::class.java,
            R.id.view_inspect to BankInspectQueryActivity::class.java).forEach { (tile, screen) ->
            menu.findViewById<View>(tile).performClick()
            // Each tile's start is consumed before the next click, so a tile that opened the wrong
            // screen fails on its own pair.
            assertEquals(screen.name, AppRule.nextStarted())
        }
    }

    @Test
    fun refusedPermissionsCloseTheMenu() {
        // Camera is denied before the menu opens, so the menu's check starts
        // ShadowPermissionActivity instead of going straight on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA)
        val menu = open(BankMainActivity::class.java)
        val request = startedIntent()
        assertEquals(ShadowPermissionActivity::class.java.name, request.component!!.className)
        // Robolectric does not launch started activities itself, so the permission screen is built
        // from the captured intent.
        val asking = Robolectric.buildActivity(ShadowPermissionActivity::class.java, request).setup().get()
        val asked = shadowOf(asking).lastRequestedPermission
        assertTrue(android.Manifest.permission.CAMERA in asked.requestedPermissions)
        // Every requested permission is answered as denied, with the result array sized to the
        // request.
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        // The negative button of the dialog shown after the refusal should close the menu, which
        // is awaited with a limit of 2000.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(AppRule.waitFor(2000) { menu.isFinishing })
    }

    @Test
    fun pickedBankComesBackAsCodeAndNameFromTheServersList() {
        val query = open(BankInspectQueryActivity::class.java)
        query.findViewById<EditText>(R.id.et_bank_name).performClick()
        val asked = shadowOf(query).nextStartedActivityForResult
        assertEquals(110, asked.requestCode)
        assertEquals(BankSelectActivity::class.java.name, AppRule.nextStarted())
        val select = open(BankSelectActivity::class.java, asked.intent)
        val list = select.findViewById<RecyclerView>(R.id.rv_tpsl)
        // The server's list has exactly three banks; the second row is expected to carry the code
        // checked below.
        assertTrue(AppRule.waitFor { list.adapter?.itemCount == 3 })
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        // The click waits until the row's icon has a drawable, so the test also covers the icon
        // being loaded.
        assertTrue(AppRule.waitFor { list.getChildAt(1).findViewById<ImageView>(R.id.iv_bank_icon).drawable != null })
        list.getChildAt(1).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        assertEquals("CCB", shadowOf(select).resultIntent.getStringExtra("bank_code"))
        assertEquals("建设银行", shadowOf(select).resultIntent.getStringExtra("bank_name"))
        shadowOf(query).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        // The field shows the bank's name; the code travels only in the result extras.
        assertEquals("建设银行", query.findViewById<EditText>(R.id.et_bank_name).text.toString())
    }

    @Test
    fun queryButtonIsEnabledOnlyWithBankAndNumberAndAnUnknownPolicyToasts() {
        val query = open(BankInspectQueryActivity::class.java)
        val button = query.findViewById<TextView>(R.id.tv_query)
        val number = query.findViewById<EditText>(R.id.et_policy_number)
        number.setText("A20261201000001")
        // A number without a bank leaves the button disabled.
        assertFalse(button.isEnabled)
        number.setText("")
        fill(query, "建设银行", "")
        // A bank with an empty number also leaves it disabled; only both together enable it.
        assertFalse(button.isEnabled)
        number.setText("A20261201000001")   // exists, but at another bank
        assertTrue(button.isEnabled)
        button.performClick()
        assertTrue(AppRule.waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("未查询到该银行的保单信息", ShadowToast.getTextOfLatestToast())
        // The toast is the only outcome: no detail screen was started.
        assertEquals(null, AppRule.nextStarted())
    }

    @Test
    fun qcResultShowsTheStatusAndForAFailedPolicyItsFailedSteps() {
        val query = open(BankInspectQueryActivity::class.java)
        fill(query, "工商银行", "P20261201000001")
        query.findViewById<TextView>(R.id.tv_query).performClick()
        // The query answers asynchronously, so this waits with peek, which leaves the start in
        // place for startedIntent to pop.
        assertTrue(AppRule.waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null })
        val detail = open(BankPolicyDetailActivity::class.java, startedIntent())
        // The detail shows the business number BK2001, not the code that was typed.
        assertEquals("BK2001", detail.findViewById<TextView>(R.id.tv_policy_number).text)
        assertEquals("工商银行", detail.findViewById<TextView>(R.id.tv_bank).text)
        assertEquals("质检不通过", detail.findViewById<TextView>(R.id.tv_state).text)
        val steps = detail.findViewById<LinearLayout>(R.id.view_inspect)
        // Children without a tv_desc view are skipped, so only step rows are compared.
        val rows = (0 until steps.childCount).map { steps.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.tv_desc) != null }
        // Only the failed steps are listed, numbered from 1 in order.
        assertEquals(listOf("1. 风险提示", "2. 投保人确认"), rows.map { it.findViewById<TextView>(R.id.tv_title).text.toString() })
        assertEquals("投保人未出镜", rows[1].findViewById<TextView>(R.id.tv_desc).text.toString())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tv_start_rectify).visibility)

        // A policy waiting to be recorded: its state, no steps.
        fill(query, "建设银行", "A20261205000002")
        query.findViewById<TextView>(R.id.tv_query).performClick()
        assertTrue(AppRule.waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null })
        val waiting = open(BankPolicyDetailActivity::class.java, startedIntent())
        assertEquals("待录", waiting.findViewById<TextView>(R.id.tv_state).text)
        // A policy waiting to be recorded has its step container hidden, not just empty.
        assertEquals(View.GONE, waiting.findViewById<View>(R.id.view_inspect).visibility)
    }

    @Test
    fun rectificationOrderStartsARectifyRecordingOfItsPolicy() {
        val query = open(BankRectifyQueryActivity::class.java)
        fill(query, "工商银行", "A20261201000001")
        query.findViewById<TextView>(R.id.tv_query).performClick()
        assertTrue(AppRule.waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null })
        val detail = open(BankPolicyDetailActivity::class.java, startedIntent())
        // The same detail activity is titled as a rectification order when it is opened from the
        // rectify query.
        assertEquals("整改单信息", detail.findViewById<TextView>(R.id.tv_title).text)
        val start = detail.findViewById<TextView>(R.id.tv_start_rectify)
        assertEquals(View.VISIBLE, start.visibility)
        start.performClick()
        val create = startedIntent()
        assertEquals(BankCreateRecordActivity::class.java.name, create.component!!.className)
        // The rectify recording is started with from set to bank_rectify, the order's business
        // number, its product name and the code that was typed.
        assertEquals("bank_rectify", create.getStringExtra("from"))
        assertEquals("BK2001", create.getStringExtra("businums"))
        assertEquals("稳盈年金保险", create.getStringExtra("product_name"))
        assertEquals("A20261201000001", create.getStringExtra("apply_or_policy_code"))
        // A finished rectify recording closes the order's screens.
        org.greenrobot.eventbus.EventBus.getDefault().post("bank_rectify_record_finish")
        // waitFor on a condition that is always false runs until its limit and its result is
        // ignored, giving the event a fixed 500 to reach both screens.
        AppRule.waitFor(500) { false }
        assertTrue(detail.isFinishing && query.isFinishing)
    }
}
