/*
 * Each test resets the app singletons, starts a fresh RecordsBackend and closes it afterwards,
 * then drives MainTabActivity under Robolectric. One test denies the camera permission through
 * ShadowPermissionActivity and its dialog. Others switch pages by tab click and by setting the
 * pager directly, follow the certificate-change dialog to the activity it starts, and send the
 * logout local broadcast. Checks read view state directly, count requests on the backend's server,
 * and read IndicatorView's private offset field by reflection.
 */
package com.evletix.life.tpsl.maintab

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.AppRule.idleFor
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.main.ui.IndicatorView
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.permissiondispatcher.ShadowPermissionActivity
import com.evletix.life.tpsl_sdk.personalcenter.PersonalCenterActivity
import com.evletix.life.tpsl_sdk.personalcenter.UpdateIDPhotoActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The main screen's permissions, tabs and indicator, certificate prompt and logout. */
@RunWith(RobolectricTestRunner::class)
class MainTabTest {
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun deniedPermissionsCloseTheMainScreen() {
        AppRule.loginAs("demo-123")
        // The permission is denied before the activity is built, so setup already sends the app to
        // ShadowPermissionActivity, which the next line picks up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ShadowPermissionActivity::class.java.name, request.component!!.className)
        // Robolectric records started activities without launching them, so the permission screen
        // is built by hand from the captured intent.
        val asking = Robolectric.buildActivity(ShadowPermissionActivity::class.java, request).setup().get()
        val asked = shadowOf(asking).lastRequestedPermission
        // Every requested permission is answered as denied, one result entry per permission in the
        // request.
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        // After the denial a dialog is shown; its negative button is expected to finish the main
        // screen within 1000 ms of idling.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        main.idleFor(1000)
        assertTrue(main.isFinishing)
    }

    @Test
    fun tabsMoveThePagerTheSelectionAndTheIndicator() {
        val main = MainScreen.open()
        // Waiting for these five requests keeps the later checks off a screen that is still
        // loading.
        assertTrue(AppRule.waitFor { backend.server.requestCount >= 5 })   // login (3), certificate state, pending list
        val tabs = listOf(R.id.tv_pending_tpsl, R.id.tv_inspecting_tpsl, R.id.tv_finished_tpsl).map { main.findViewById<TextView>(it) }
        assertEquals(listOf(true, false, false), tabs.map { it.isSelected })
        assertEquals("智能双录", main.findViewById<TextView>(R.id.tv_title_tpsl).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_right2_tpsl).visibility)   // source SLApp: no task query
        // A dialog counts as the certificate prompt only if it is showing and has tv_info_tpsl,
        // the same test the certificate test waits for; here none may be present.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.tv_info_tpsl) != null })

        tabs[2].performClick()
        // Idling 400 ms lets the pager scroll and the indicator settle before their state is read.
        main.idleFor(400)
        assertEquals(2, main.findViewById<ViewPager>(R.id.vp_tpsl).currentItem)
        assertEquals(listOf(false, false, true), tabs.map { it.isSelected })
        val width = tabs[0].width.toFloat()
        assertTrue(width > 0)
        // The indicator sits 2.5 tab widths in for tab index 2, the centre of the third tab: with
        // 360 px tabs that is 900 px, within 0.5.
        assertEquals(width * 2.5f, indicatorOffset(main), 0.5f)

        // Setting the page directly shows that the tab selection follows page changes too, not
        // only tab clicks.
        main.findViewById<ViewPager>(R.id.vp_tpsl).currentItem = 1   // a swipe
        main.idleFor(400)
        assertEquals(listOf(false, true, false), tabs.map { it.isSelected })
    }

    @Test
    fun certificateChangeLeadsToItsScreen() {
        // status 1 with an ID card → update the photos; status 2 with the 展业证 → personal center
        for ((code, screen, idCard) in listOf(Triple("certi-101", UpdateIDPhotoActivity::class.java, true),
                Triple("certi-102", PersonalCenterActivity::class.java, false))) {
            // Each pass opens a new main screen with a different auth code; the backend's agent
            // for that code supplies the certificate status.
            val main = MainScreen.open(code)
            assertTrue(AppRule.waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.tv_info_tpsl) != null })
            val dialog = ShadowDialog.getLatestDialog()
            val expected = backend.state.agentByAuthCode(code)!!.getAsJsonObject("certiStatus").get("message")
            // The dialog shows the agent's certiStatus message, or the default text when that
            // message is JSON null.
            assertEquals(if (expected.isJsonNull) "你的证件信息有变更" else expected.asString, AppRule.dialogText(R.id.tv_info_tpsl))
            // The cancel button is hidden, so the prompt can only be confirmed.
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_cancel_tpsl).visibility)
            dialog.findViewById<View>(R.id.tv_confirm_tpsl).performClick()
            assertFalse(dialog.isShowing)
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // The default is !idCard, so a missing extra fails in both cases.
            assertEquals(idCard, started.getBooleanExtra("is_id_card", !idCard))
            if (idCard) {
                assertEquals("A0101", started.getStringExtra("agent_code"))
                // The default of 0 means a missing "from" extra fails this check.
                assertEquals(1, started.getIntExtra("from", 0))
            }
        }
    }

    @Test
    fun logoutBroadcastClosesTheMainScreen() {
        val main = MainScreen.open()
        // The broadcast goes through LocalBroadcastManager on the main screen's context; idling
        // 100 ms delivers it before isFinishing is checked.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("com.evletix.life.tpsl.logout"))
        main.idleFor(100)
        assertTrue(main.isFinishing)
    }

    /**
     * offset is private, so it is read by reflection; renaming that field in IndicatorView breaks
     * this helper.
     */
    private fun indicatorOffset(main: MainTabActivity): Float =
        IndicatorView::class.java.getDeclaredField("offset").apply { isAccessible = true }.getFloat(main.findViewById(R.id.indicator_tpsl))
}
