package com.evletix.life.tpsl.detail

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.PolicyDetailActivity
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.utils.Configs
import com.google.gson.Gson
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
import org.robolectric.shadows.ShadowToast

/** Issue 5, job 1: the detail of a pending policy and its configs from the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class PolicyDetailTest {
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("demo-123")
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun detailShowsApplicantInsuredsProductsAndTheRemoteButtonOfTheRtcConfig() {
        val detail = openDetail(backend, "BN1001")
        val texts = texts(detail.findViewById(R.id.rv_tpsl))
        assertTrue(texts.any { it.startsWith("投保人 张三") })
        assertTrue("WL-安心终身寿险" in texts)
        assertTrue("PRT1 001" in texts)
        assertTrue("张三" in texts)   // the insured's name row
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tv_remote_record_tpsl).visibility)
        assertFalse(detail.findViewById<View>(R.id.tv_start_record_tpsl).isClickable)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.add_policy_tpsl).visibility)
        assertEquals("A0001", Configs.agent!!.agentCode)
    }

    @Test
    fun configWithoutRtcIsReported() {
        backend.state.orgConfigs.getAsJsonObject("ORG01").remove("RTC")
        openDetail(backend, "BN1001")
        assertEquals("get rtcConfig fail", toastText())
    }

    companion object {
        /** Opens the detail of [busiNum] as the pending list does (PendingFragment.navigate, status W). */
        fun openDetail(backend: RecordsBackend, busiNum: String): PolicyDetailActivity {
            val gson = Gson()
            val pending = backend.state.policiesOf("A0001", setOf("W")).map { gson.fromJson(it, PolicyListItem::class.java) }
            pending.forEach { it.isSelected = false }
            val item = pending.single { it.busiNum == busiNum }
            val others = ArrayList(pending.filter { it.applicant.name == item.applicant.name && !it.isCustomerService && it != item })
            val intent = Intent(RuntimeEnvironment.getApplication(), PolicyDetailActivity::class.java)
                .putExtra("applicant", item).putExtra("scan_date_time", item.policyDateTime)
                .putExtra("applicant_name", item.applicant.name).putExtra("applicant_gender", item.applicant.gender)
                .putExtra("record_type", item.recordType).putParcelableArrayListExtra("applicant_list", others)
            val detail = Robolectric.buildActivity(PolicyDetailActivity::class.java, intent).setup().get()
            AppRule.waitFor { (detail.findViewById<RecyclerView>(R.id.rv_tpsl).adapter?.itemCount ?: 0) > 0 || ShadowToast.shownToastCount() > 0 }
            layout(detail.findViewById(R.id.rv_tpsl))
            return detail
        }

        /** Lays the list out on a phone-sized area so its rows exist as views. */
        fun layout(v: View) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
            v.layout(0, 0, 1080, 6000)
        }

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
