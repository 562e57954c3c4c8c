/*
 * Robolectric tests drive the task query screen against a records backend started fresh for each
 * test. Each test fills the form through the query helper and presses query through result, which
 * waits for the app to launch the result screen and builds that screen from the same intent. The
 * tests then check the shown fields or a toast. The pending list is read straight from the policy
 * list service, so an added task is checked against the backend rather than the UI.
 */
package com.evletix.life.tpsl.task

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.personalcenter.CertiFixtures
import com.evletix.life.tpsl.personalcenter.CertiFixtures.click
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.service.PolicyListService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.task.query.TaskQueryActivity
import com.evletix.life.tpsl_sdk.task.result.TaskQueryResultActivity
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Look a policy up by its number and add it as a recording task. */
@RunWith(RobolectricTestRunner::class)
class TaskQueryTest {
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        // Singletons are reset before the backend starts and before login, so each test begins
        // from the same state.
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("demo-123")
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Opens a new query screen and picks the policy type by clicking the type field and then the
     * given dialog item id. posNumber is typed only when given, so null leaves the POS field as
     * the screen set it.
     */
    private fun query(type: Int, number: String, posNumber: String? = null): TaskQueryActivity {
        val query = Robolectric.buildActivity(TaskQueryActivity::class.java).setup().get()
        query.click(R.id.et_policy_type)
        CertiFixtures.clickInDialog(type)
        query.findViewById<EditText>(R.id.et_policy_number).setText(number)
        posNumber?.let { query.findViewById<EditText>(R.id.et_baoquan_number).setText(it) }
        return query
    }

    /** Presses query and opens the result screen the app asks for. */
    private fun result(query: TaskQueryActivity): TaskQueryResultActivity {
        query.click(R.id.tv_query)
        var intent: Intent? = null
        // nextStartedActivity is polled until the app starts something; if waitFor gives up, the
        // assertion fails here instead of passing a null intent on.
        assertTrue(AppRule.waitFor { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null })
        assertEquals(TaskQueryResultActivity::class.java.name, intent!!.component!!.className)
        // Building from the captured intent hands the result screen whatever extras the query
        // screen put in it.
        return Robolectric.buildActivity(TaskQueryResultActivity::class.java, intent).setup().get()
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Blocks on the first emission of the list request made with argument "0" and keeps only each
     * entry's prtNo; data is asserted non-null.
     */
    private fun pendingPrtNos() = ServiceManager.instance.createService(PolicyListService::class.java)
        .getPolicyList(RequestUtils.createPolicyListRequest("0")).blockingFirst().data!!.map { it.prtNo }

    @Test
    fun newContractFoundByProposalNumberIsAddedAndThePendingListShowsIt() {
        // Checking absence first shows that the add, and not the starting data, puts PRT2001 in
        // the list.
        assertFalse("PRT2001" in pendingPrtNos())
        val query = query(R.id.tv_top_tpsl, "PRT2001")   // 新契约
        val result = result(query)
        assertEquals("新契约单信息", text(result, R.id.tv_title))
        assertEquals("PRT2001", text(result, R.id.tv_policy_number))
        assertEquals("孙八", text(result, R.id.tv_insurance_name))
        assertEquals("2026-12-10", text(result, R.id.tv_insurance_date))
        // The POS number row stays hidden for a new-contract result.
        assertEquals(View.GONE, result.findViewById<View>(R.id.view_baoquan_number).visibility)

        result.click(R.id.tv_add)
        assertTrue(AppRule.waitFor { result.isFinishing })
        assertTrue(query.isFinishing)   // closed by the add_task_succ event
        assertTrue("PRT2001" in pendingPrtNos())
    }

    @Test
    fun posQueryNeedsBothNumbersAndShowsThePosDetails() {
        val query = query(R.id.tv_middle_tpsl, "P2002")   // 保全
        assertEquals("保全", text(query, R.id.et_policy_type))
        // With the POS type chosen and only the policy number filled, query stays disabled until
        // the POS number is typed too.
        assertFalse(query.findViewById<View>(R.id.tv_query).isEnabled)
        query.findViewById<EditText>(R.id.et_baoquan_number).setText("POS2002")
        assertTrue(query.findViewById<View>(R.id.tv_query).isEnabled)

        val result = result(query)
        assertEquals("保全单信息", text(result, R.id.tv_title))
        assertEquals("P2002", text(result, R.id.tv_policy_number))
        assertEquals("POS2002", text(result, R.id.tv_baoquan_number))
        assertEquals("保全申请日期", text(result, R.id.tv_insurance_date_label))
        assertEquals("2026-12-12", text(result, R.id.tv_insurance_date))
    }

    @Test
    fun unknownNumberAndPolicyAlreadyATaskAreRefusedWithTheServerMessage() {
        val unknown = query(R.id.tv_top_tpsl, "PRT9999")
        unknown.click(R.id.tv_query)
        assertTrue(AppRule.waitFor { CertiFixtures.toast() == "未查询到单据信息" })
        // A refused query must not start the result screen.
        assertNull(AppRule.nextStarted())

        // PRT1001 is already pending, so the query itself succeeds and only the add is refused.
        val result = result(query(R.id.tv_top_tpsl, "PRT1001"))   // already pending
        result.click(R.id.tv_add)
        assertTrue(AppRule.waitFor { CertiFixtures.toast() == "该单据已在任务列表中" })
        // A refused add leaves the result screen open.
        assertFalse(result.isFinishing)
    }
}
