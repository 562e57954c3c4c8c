package com.evletix.life.tpsl

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evletix.life.tpsl_sdk.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starting the app the way Android would, under Robolectric: it does not start the activities the app asks for by itself. */
object Screens {
    /** Finds the LAUNCHER activity in the manifest and starts it from a VIEW Intent carrying [uri]. */
    fun launch(uri: String): Activity {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name
        return start(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(app, launcher))
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(getMainLooper()).idle()
        return activity
    }

    /** Waits until [activity]'s policy tab (a PolicyDetailFragment, or the rectify screen's) lists the policies' details. */
    fun policyDetailsLoaded(activity: Activity): Boolean = AppRule.waitFor {
        (activity as FragmentActivity).supportFragmentManager.fragments
            .firstOrNull { it.javaClass.simpleName.endsWith("PolicyDetailFragment") }?.view
            ?.findViewById<RecyclerView>(R.id.rv_tpsl)?.adapter?.itemCount ?: 0 > 0 }

    /**
     * Follows the activities the app starts: idles the main looper until an activity was started (background work,
     * e.g. a network call, posts back to it), builds and sets up that one, and goes on; stops after [maxScreens]
     * screens or when nothing was started for [quietMs].
     */
    fun follow(first: Activity, maxScreens: Int = 10, quietMs: Long = 5000, onScreen: (Activity) -> Unit = {}): List<Activity> {
        val screens = mutableListOf(first)
        onScreen(first)
        var deadline = System.currentTimeMillis() + quietMs
        while (screens.size < maxScreens && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20))   // delayed posts come due with real time
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next == null) { Thread.sleep(20); continue }
            val app = RuntimeEnvironment.getApplication()
            if (next.component == null) {   // implicit Intent: resolve it like the system would
                val info = app.packageManager.resolveActivity(next, 0)?.activityInfo
                if (info == null) { println("-> not resolvable here: $next"); continue }
                next.setClassName(info.packageName, info.name)
            }
            println("-> ${next.component!!.className} extras=${next.extras?.keySet()?.joinToString() ?: ""}")
            val activity = start(next)
            screens += activity
            onScreen(activity)
            deadline = System.currentTimeMillis() + quietMs
        }
        return screens
    }

    /** The view tree with ids, texts and adapter sizes. */
    fun dump(v: View, indent: String = "") {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val items = (v as? RecyclerView)?.adapter?.let { " (${it.itemCount} items)" } ?: ""
        val hidden = if (v.visibility != View.VISIBLE) " [hidden]" else ""
        println("$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text$items$hidden")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}
