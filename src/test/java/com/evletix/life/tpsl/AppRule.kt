package com.evletix.life.tpsl

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.evletix.life.tpsl_sdk.permissiondispatcher.CheckPermission
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the tests share: the permissions a user grants, the app-wide singletons a new test starts from, waiting. */
object AppRule {
    fun grantAll() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions)
    }

    /** The permission queue is a process-wide singleton bound to the Application of the test that made it. */
    fun freshSingletons() {
        CheckPermission::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Idles the main looper until [done] or [ms] pass (background work posts back to it). */
    fun waitFor(ms: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves with the real one, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Logs in through the app itself (MainActivity → TPSL.login against the running backend) and consumes the
     * start of the first SDK screen; afterwards Configs holds the token, the agent and the configs.
     */
    fun loginAs(authCode: String = "demo-123") {
        grantAll()
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), com.evletix.life.tpsl.main.MainActivity::class.java)
            .putExtra("intent_auto_code", authCode).putExtra("outer_data_source", "ExampleBroker")
        org.robolectric.Robolectric.buildActivity(com.evletix.life.tpsl.main.MainActivity::class.java, intent).setup()
        check(waitFor(20000) { nextStarted() != null }) { "login did not finish" }
    }

    /** The next activity the app asked to start, or null. */
    fun nextStarted(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    fun dialogText(id: Int): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    fun <T : Activity> T.idleFor(ms: Long): T = apply { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)) }
}
