package com.evletix.life.tpsl.maintab

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the main-screen tests share: log in and open the main screen, find a page's list and its rows. */
object MainScreen {
    /** Logs in as [authCode] through the app and opens the screen the login started. */
    fun open(authCode: String = "demo-123"): MainTabActivity {
        AppRule.loginAs(authCode)
        return Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
    }

    /** The fragment of page [index] of the ViewPager (the adapter keeps one per page). */
    fun page(activity: MainTabActivity, index: Int): androidx.fragment.app.Fragment =
        (activity.findViewById<ViewPager>(R.id.vp_tpsl).adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(index)

    fun list(page: androidx.fragment.app.Fragment): RecyclerView = page.requireView().findViewById(R.id.rv_tpsl)

    /** The policy numbers of the list's rows, in order. */
    fun rows(list: RecyclerView): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // Laid out tall enough for every row (the screen shows only the first ones).
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.tv_policy_num_tpsl)?.text?.toString() }
    }

    fun row(list: RecyclerView, policyNum: String): View {
        rows(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.tv_policy_num_tpsl)?.text?.toString() == policyNum }
    }

    /** The getProcessList request bodies the backend received so far. */
    fun listRequests(backend: backend.RecordsBackend, seen: MutableList<String>): List<String> {
        while (true) {
            val r = backend.server.takeRequest(0, java.util.concurrent.TimeUnit.MILLISECONDS) ?: break
            if (r.path!!.contains("getProcessList")) seen += r.body.readUtf8()
        }
        return seen
    }
}
