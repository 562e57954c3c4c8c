/*
 * Robolectric tests of how the app starts: a URI launch through SplashActivity, the permission
 * request that can end it, MainActivity's missing-user and network-error dialogs, and its
 * code-to-message mapping. Robolectric does not start the activities the app asks for. Each test
 * therefore reads the next started Intent and builds that activity itself, idling the main looper
 * so that posted work runs. The permission singleton is reset before each test, because it stays
 * bound to the Application of the test that made it.
 */
package com.evletix.life.tpsl

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.evletix.life.tpsl.AppRule.idleFor
import com.evletix.life.tpsl.main.MainActivity
import com.evletix.life.tpsl.splash.SplashActivity
import com.evletix.life.tpsl_sdk.permissiondispatcher.ShadowPermissionActivity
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
import android.app.AlertDialog

/** The start from another app's URI, the permission step, MainActivity's checks and its error dialog. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = AppRule.freshSingletons()

    @Test
    fun uriWithoutAuthCodeOpensMainActivityWhichShowsUserEmptyAndCloses() {
        // Permissions are granted first, so the splash goes on to MainActivity without the
        // permission screen.
        AppRule.grantAll()
        val splash = Screens.launch("tpsl://login?outerDataSource=ExampleBroker&busiNums=BN1")
        assertTrue(splash is SplashActivity)
        // Advancing the main looper by one second lets posted work run before the started Intent
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The URI has no authCode, so that extra is absent, while outerDataSource and busiNums
        // arrive under the names MainActivity reads.
        assertNull(intent.getStringExtra("intent_auto_code"))
        assertEquals("ExampleBroker", intent.getStringExtra("outer_data_source"))
        assertEquals("BN1", intent.getStringExtra("busiNums"))
        assertTrue(splash.isFinishing)

        // MainActivity is built from that exact Intent. Without an auth code it shows the
        // user_empty warning, and confirming it closes both the dialog and the activity.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().idleFor(1000)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.user_empty), AppRule.dialogText(R.id.tv_warning))
        dialog.findViewById<android.view.View>(R.id.tv_confirm).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(main.isFinishing)
    }

    @Test
    fun loginWithoutReachableServerShowsTheSdkText() {
        AppRule.grantAll()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("intent_auto_code", "demo-123").putExtra("outer_data_source", "ExampleBroker")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // No backend runs in this test, so login cannot reach a server; the test waits up to 40 s
        // of real time for the warning text.
        assertTrue(AppRule.waitFor(40000) { AppRule.dialogText(R.id.tv_warning) != null })
        assertEquals("网络异常,请稍后再试", AppRule.dialogText(R.id.tv_warning))
    }

    @Test
    fun errorMessageByCodeTakesExactCodesBeforeRanges() {
        // getErrorMessageByCode needs no lifecycle, so the activity is only constructed, not
        // created.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent()).get()
        assertEquals("用户信息失效，请登录业务APP双录模块跳转", main.getErrorMessageByCode(10006))
        // 10006 and 401 map to one shared text; the remaining assertions pin one message per code,
        // down to 11 and 0.
        assertEquals(main.getErrorMessageByCode(401), main.getErrorMessageByCode(10006))
        assertEquals("服务器找不到请求内容，请稍后再试。", main.getErrorMessageByCode(404))
        assertEquals("网络超时，请检查您的网络设置后重试。", main.getErrorMessageByCode(11504))
        assertEquals("网络错误。", main.getErrorMessageByCode(403))
        assertEquals("系统服务异常。", main.getErrorMessageByCode(502))
        assertEquals("访问人数过多，请稍后再试。", main.getErrorMessageByCode(11))
        assertEquals("未查询到用户信息", main.getErrorMessageByCode(0))
    }

    @Test
    fun deniedPermissionClosesSplashWithoutMainActivity() {
        // No grantAll here, so the splash asks for permissions by starting
        // ShadowPermissionActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("tpsl://login?authCode=a&outerDataSource=b"))).setup().get()
        val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ShadowPermissionActivity::class.java.name, request.component!!.className)
        val asking = Robolectric.buildActivity(ShadowPermissionActivity::class.java, request).setup().get()
        val asked = shadowOf(asking).lastRequestedPermission
        // Answers every requested permission with DENIED, as a user refusing all of them would.
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        // Refused for good: the go-to-settings dialog, whose cancel gives up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        splash.idleFor(2000)
        assertTrue(splash.isFinishing)
        // This passes if nothing was started, or if something other than MainActivity was.
        assertNull(AppRule.nextStarted()?.takeIf { it == MainActivity::class.java.name })
    }
}
