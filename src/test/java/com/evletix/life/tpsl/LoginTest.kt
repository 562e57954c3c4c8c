/*
 * Drives MainActivity's login against a local RecordsBackend, which is started before each test
 * and closed after it, once the permission singleton is reset and all permissions are granted.
 * Each test logs in with an auth code that the backend answers differently. It then waits for
 * either a started activity or a warning dialog, and checks where the app went and what Configs
 * holds.
 */
package com.evletix.life.tpsl

import android.content.Intent
import backend.RecordsBackend
import com.evletix.life.tpsl.main.MainActivity
import com.evletix.life.tpsl_sdk.bank.BankMainActivity
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.utils.Configs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

/** MainActivity → TPSL.login → login, SDK config and org config calls against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        AppRule.grantAll()
        backend = RecordsBackend().start()
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Setup runs the activity's lifecycle, which starts the login; the two extras use the names
     * MainActivity reads.
     */
    private fun login(authCode: String): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("intent_auto_code", authCode).putExtra("outer_data_source", "ExampleBroker")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun startedOrDialog(): String? {
        var started: String? = null
        // Waits up to 20 s for whichever comes first; a null result means a warning appeared or
        // nothing happened in time.
        AppRule.waitFor(20000) { started = AppRule.nextStarted(); started != null || AppRule.dialogText(R.id.tv_warning) != null }
        return started
    }

    @Test
    fun knownAuthCodeOpensMainTabWithTokenAgentAndConfigs() {
        val main = login("demo-123")
        assertEquals(MainTabActivity::class.java.name, startedOrDialog())
        assertEquals("A0001", Configs.agentInfo.agentCode)
        assertEquals("1", Configs.agentInfo.agentType)
        // The token the backend issued must resolve back to the agent whose authCode was sent,
        // which ties Configs to this login.
        assertEquals(backend.state.agentByToken(Configs.accessToken)?.get("authCode")?.asString, "demo-123")
        assertEquals("EB01", Configs.comCode)
        assertEquals(1280, Configs.videoParams!!.video.vResolutionWidth)
        assertTrue(Configs.multiInOneParams!!.on)
        // MainActivity may finish after the next activity starts, so the test polls for up to 3 s.
        assertTrue(AppRule.waitFor(3000) { main.isFinishing })
    }

    @Test
    fun phoneWithChineseBrandAndModelStillLogsIn() {
        // Non-ASCII brand and model values are set before login; the result must match the plain
        // case.
        ShadowBuild.setBrand("华为")
        ShadowBuild.setModel("荣耀 X10")
        login("demo-123")
        assertEquals(MainTabActivity::class.java.name, startedOrDialog())
        assertEquals("A0001", Configs.agentInfo.agentCode)
    }

    @Test
    fun bankAgentOpensBankMain() {
        // The backend answers bank-456 as a bank agent, so loginMode becomes BANK and
        // BankMainActivity opens instead of the main tab.
        login("bank-456")
        assertEquals(BankMainActivity::class.java.name, startedOrDialog())
        assertEquals("BANK", Configs.loginMode)
    }

    @Test
    fun unknownAuthCodeShowsTheMappedMessage() {
        login("nobody")
        assertEquals(null, startedOrDialog())
        assertEquals("未查询到用户信息", AppRule.dialogText(R.id.tv_warning))
    }

    @Test
    fun orgWithoutRecordingConfigsFailsTheLogin() {
        // noconf-789 belongs to an org whose config lacks recording parameters, so login stops
        // with that warning and starts no activity.
        login("noconf-789")
        assertEquals(null, startedOrDialog())
        assertEquals("接口返回的录制配置参数不全", AppRule.dialogText(R.id.tv_warning))
    }
}
