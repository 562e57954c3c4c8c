/*
 * Checks the trial list screen against a fresh local backend: its rows, its empty holder and its
 * expired-token toast. openTrial clicks the main screen's trial entry and builds the trial
 * activity from the captured intent, so any extras the main screen put on it reach the trial
 * screen. The other two tests log in themselves and start the trial screen with an empty intent.
 */
package com.evletix.life.tpsl.maintab

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.PolicyDetailActivity
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.trial.TrialActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The trial list (getExercizeInsureList) opened from the main screen. */
@RunWith(RobolectricTestRunner::class)
class TrialTest {
    /**
     * Started anew in setUp for every test, right after the app singletons are reset, and closed
     * in tearDown.
     */
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Asserts that the click started TrialActivity before building it, so a wrong target fails
     * here rather than later as a missing view.
     */
    private fun openTrial(main: android.app.Activity): TrialActivity {
        main.findViewById<View>(R.id.rl_trial_tpsl).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TrialActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(TrialActivity::class.java, intent).setup().get()
    }

    @Test
    fun trialPolicyOpensTheDetailAsTrial() {
        val trial = openTrial(MainScreen.open())
        val list = trial.findViewById<RecyclerView>(R.id.rv_tpsl)
        assertTrue(AppRule.waitFor { MainScreen.rows(list).isNotEmpty() })
        assertEquals(listOf("TRIAL0001"), MainScreen.rows(list))
        assertEquals("新手试录", trial.findViewById<TextView>(R.id.tv_title_tpsl).text.toString())
        assertEquals(View.VISIBLE, trial.findViewById<LinearLayout>(R.id.ll_hint_tpsl).visibility)
        MainScreen.row(list, "TRIAL0001").performClick()
        val started = shadowOf(trial).nextStartedActivity
        assertEquals(PolicyDetailActivity::class.java.name, started.component!!.className)
        assertEquals("trial", started.getStringExtra("from"))
        assertEquals("TR0001", started.getParcelableExtra<PolicyListItem>("applicant")!!.busiNum)
        // For a trial policy the detail receives the chosen item on its own, together with an
        // empty applicant list.
        assertEquals(0, started.getParcelableArrayListExtra<PolicyListItem>("applicant_list")!!.size)
        assertEquals("试录客户", started.getStringExtra("applicant_name"))
    }

    @Test
    fun agentWithoutTrialPoliciesSeesTheEmptyHolder() {
        AppRule.loginAs("certi-102")   // an agent with no policies
        val trial = Robolectric.buildActivity(TrialActivity::class.java, Intent()).setup().get()
        val list = trial.findViewById<RecyclerView>(R.id.rv_tpsl)
        // An agent with no policies still gets one adapter item, the empty-list holder. Waiting
        // for a count of 1 rather than 0 is what shows that loading has finished.
        assertTrue(AppRule.waitFor { list.adapter!!.itemCount == 1 })
        MainScreen.rows(list)
        assertTrue(list.getChildAt(0).findViewById<View>(R.id.tv_empty_list_hint_tpsl) != null)
        assertEquals(View.GONE, trial.findViewById<LinearLayout>(R.id.ll_hint_tpsl).visibility)
    }

    @Test
    fun expiredTokenIsToldInAToast() {
        AppRule.loginAs("demo-123")
        // Set after loginAs so it overwrites the login's token. The backend refuses this token,
        // and the screen answers with the re_login toast and an empty adapter.
        com.evletix.life.tpsl_sdk.utils.Configs.accessToken = "expired-token"
        val trial = Robolectric.buildActivity(TrialActivity::class.java, Intent()).setup().get()
        assertTrue(AppRule.waitFor { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null })
        assertEquals(trial.getString(R.string.re_login_tpsl), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(0, trial.findViewById<RecyclerView>(R.id.rv_tpsl).adapter!!.itemCount)
    }
}
