/*
 * Tests the pending page (PendingFragment, pager page 0), both against the mock backend and
 * against lists fed straight into loadSucc and loadFail. openPending logs in, opens the main
 * screen and waits until the first getProcessList body is captured and rows are laid out. Tests
 * then click the SecondTabView filters, read row policy numbers through MainScreen, click rows and
 * inspect the intents Robolectric recorded. Failure cases use an overwritten token or an outage
 * dispatcher that answers 503. The refresh flag is read by reflection, and item builds
 * PolicyListItem rows from JSON with optional status times.
 */
package com.evletix.life.tpsl.maintab

import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.AppRule.idleFor
import com.evletix.life.tpsl.Screens
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.PolicyDetailActivity
import com.evletix.life.tpsl_sdk.main.pending.PendingFragment
import com.evletix.life.tpsl_sdk.main.ui.SecondTabView
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshRecyclerview
import com.evletix.life.tpsl_sdk.rectify.RectifyActivity
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.upload.UploadActivity
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The pending list (getProcessList listType "0"), its filters, rows, error rows, refresh and copy. */
@RunWith(RobolectricTestRunner::class)
class PendingListTest {
    private lateinit var backend: RecordsBackend
    /**
     * Collects each getProcessList body once, as MainScreen.listRequests drains the server; a new
     * test instance starts it empty.
     */
    private val bodies = mutableListOf<String>()

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
    }

    @After
    fun tearDown() = backend.close()

    private fun tab(f: PendingFragment, id: Int) = f.requireView().findViewById<SecondTabView>(id)
    /**
     * The tab's count text lives in tv_num_tpsl inside the SecondTabView.
     */
    private fun tabText(f: PendingFragment, id: Int) = tab(f, id).findViewById<TextView>(R.id.tv_num_tpsl).text.toString()

    private fun openPending(): Pair<com.evletix.life.tpsl_sdk.main.ui.MainTabActivity, PendingFragment> {
        val main = MainScreen.open()
        val pending = MainScreen.page(main, 0) as PendingFragment
        // Waiting on both a captured body and laid-out rows ensures bodies holds exactly the first
        // load's request, so bodies.single() can be used.
        assertTrue(AppRule.waitFor { MainScreen.listRequests(backend, bodies).isNotEmpty() && MainScreen.rows(MainScreen.list(pending)).isNotEmpty() })
        return main to pending
    }

    @Test
    fun pendingListCountsAndFiltersNewestFirst() {
        val (_, pending) = openPending()
        assertEquals("0", Gson().fromJson(bodies.single(), com.google.gson.JsonObject::class.java).get("listType").asString)
        val list = MainScreen.list(pending)
        // With no filter selected, all five rows show in the order the backend returned them.
        assertEquals(listOf("PRT1001", "PRT1002", "PRT1007", "PRT1003", "PRT1004"), MainScreen.rows(list))
        assertEquals(listOf("待录3件", "整改1件", "上传1件"),
            listOf(R.id.tab_pending_tpsl, R.id.tab_rectification_tpsl, R.id.tab_upload_tpsl).map { tabText(pending, it) })

        // Filter clicks toggle. Pending alone shows the W rows sorted newest scan first. Adding
        // upload appends PRT1004. Clicking pending again leaves only upload selected. Clicking
        // upload again clears every filter and restores the unfiltered order.
        tab(pending, R.id.tab_pending_tpsl).performClick()
        assertEquals(listOf("PRT1002", "PRT1001", "PRT1007"), MainScreen.rows(list))   // scanned 12-03, 12-01, 11-28
        tab(pending, R.id.tab_upload_tpsl).performClick()
        assertEquals(listOf("PRT1002", "PRT1001", "PRT1007", "PRT1004"), MainScreen.rows(list))
        tab(pending, R.id.tab_pending_tpsl).performClick()
        assertEquals(listOf("PRT1004"), MainScreen.rows(list))
        tab(pending, R.id.tab_upload_tpsl).performClick()
        assertEquals(listOf("PRT1001", "PRT1002", "PRT1007", "PRT1003", "PRT1004"), MainScreen.rows(list))
    }

    @Test
    fun countsCapAt99PlusAndEmptyTabsAreNotClickable() {
        val (_, pending) = openPending()
        // Replaces the backend rows with 99 W rows, 97 K rows and 1 J row, so the tab counts
        // depend only on these.
        pending.loadSucc(ArrayList((1..99).map { item("W$it", "W", scan = "2026-12-01 10:00:00") } +
            (1..97).map { item("K$it", "K", record = "2026-12-01 10:00:00") } + item("J1", "J", record = "2026-12-01 10:00:00")))
        // The cap applies at 99 itself: 99 rows show as "99+", while 98 upload rows still show
        // their number.
        assertEquals("待录99+件", tabText(pending, R.id.tab_pending_tpsl))
        assertEquals("整改0件", tabText(pending, R.id.tab_rectification_tpsl))
        assertEquals("上传98件", tabText(pending, R.id.tab_upload_tpsl))   // K and J together
        // A tab with a count of 0 is not clickable; the other two stay clickable.
        assertEquals(listOf(true, false, true),
            listOf(R.id.tab_pending_tpsl, R.id.tab_rectification_tpsl, R.id.tab_upload_tpsl).map { tab(pending, it).isClickable })
    }

    @Test
    fun selectedTabsSortNewestFirstByEachStatusTime() {
        val (_, pending) = openPending()
        // Each row carries several time fields, but only the one tied to its status decides its
        // place.
        pending.loadSucc(arrayListOf(
            item("W1", "W", scan = "2026-12-01 10:00:00"),
            item("POS1", "W", scan = "2026-11-01 10:00:00", pos = "2026-12-05 10:00:00", type = "POS-PS"),
            item("K1", "K", scan = "2026-12-09 10:00:00", record = "2026-12-02 10:00:00"),
            item("J1", "J", scan = "2026-12-09 10:00:00", record = "2026-11-30 10:00:00"),
            item("L1", "L", scan = "2026-12-09 10:00:00", check = "2026-12-03 10:00:00")))
        listOf(R.id.tab_pending_tpsl, R.id.tab_rectification_tpsl, R.id.tab_upload_tpsl).forEach { tab(pending, it).performClick() }
        // With every tab selected, the order is newest first by POS1's pos time, L1's check time,
        // K1's record time, W1's scan time and J1's record time. The later scan times of K1, J1
        // and L1 play no part.
        assertEquals(listOf("POS1", "L1", "K1", "W1", "J1"), pending.selectedList.map { it.busiNum })
    }

    @Test
    fun rowClickOpensTheScreenOfItsStatus() {
        val (main, pending) = openPending()
        val list = MainScreen.list(pending)
        // PRT1001 is a pending row, so it opens PolicyDetailActivity with the clicked item plus
        // the other pending rows.
        MainScreen.row(list, "PRT1001").performClick()
        var started = shadowOf(main).nextStartedActivity
        assertEquals(PolicyDetailActivity::class.java.name, started.component!!.className)
        assertEquals("BN1001", started.getParcelableExtra<PolicyListItem>("applicant")!!.busiNum)
        // The list excludes the clicked BN1001 and keeps the other two pending rows in their
        // displayed order.
        assertEquals(listOf("BN1002", "BN1007"), started.getParcelableArrayListExtra<PolicyListItem>("applicant_list")!!.map { it.busiNum })
        assertEquals("2026-12-01 10:00:00", started.getStringExtra("scan_date_time"))
        assertEquals("张三", started.getStringExtra("applicant_name"))
        assertEquals("NB", started.getStringExtra("record_type"))

        // PRT1003 is the only rectification row (count 1) and opens RectifyActivity.
        MainScreen.row(list, "PRT1003").performClick()
        started = shadowOf(main).nextStartedActivity
        assertEquals(RectifyActivity::class.java.name, started.component!!.className)
        assertEquals("C1003", started.getStringExtra("contNo"))
        assertEquals(2, started.getIntExtra("applicant_gender", 0))

        // PRT1004 is the upload row with status K; UploadActivity gets its status, record time and
        // two "pending" origin extras.
        MainScreen.row(list, "PRT1004").performClick()
        started = shadowOf(main).nextStartedActivity
        assertEquals(UploadActivity::class.java.name, started.component!!.className)
        assertEquals("K", started.getStringExtra("status"))
        assertEquals("2026-11-26 10:00:00", started.getStringExtra("record_time"))
        assertEquals("pending", started.getStringExtra("from"))
        assertEquals("pending", started.getStringExtra("face_from"))
    }

    /** A recorded row hands on its recording's policies, and the screen it opens shows them on its policy tab. */
    @Test
    fun recordedRowsOpenTheirScreensWithTheRecordingsPolicies() {
        val (main, pending) = openPending()
        val list = MainScreen.list(pending)
        for ((row, busiNums) in listOf("PRT1003" to "BN1003", "PRT1004" to "BN1004")) {
            MainScreen.row(list, row).performClick()
            val started = shadowOf(main).nextStartedActivity
            assertEquals(busiNums, started.getStringExtra("policy_num_list"))
            // Screens.start launches the recorded intent, and policyDetailsLoaded checks that the
            // opened screen loaded the policies handed over.
            assertTrue(Screens.policyDetailsLoaded(Screens.start(started)))
        }
    }

    @Test
    fun expiredTokenShowsLogInAgainWhichGoesBack() {
        AppRule.loginAs("demo-123")
        // The token is replaced after login and before the activity is built, so the first pending
        // load fails as expired.
        com.evletix.life.tpsl_sdk.utils.Configs.accessToken = "expired-token"
        val main = org.robolectric.Robolectric.buildActivity(com.evletix.life.tpsl_sdk.main.ui.MainTabActivity::class.java).setup().get()
        val list = MainScreen.list(MainScreen.page(main, 0))
        assertTrue(AppRule.waitFor { errorButton(list) != null })
        assertEquals("重新登录", errorButton(list)!!.text.toString())
        assertEquals(main.getString(R.string.re_login_tpsl), list.findViewById<TextView>(R.id.tv_empty_list_hint_tpsl).text.toString())
        errorButton(list)!!.performClick()
        // The re-login button finishes the main screen at once, with no idling needed.
        assertTrue(main.isFinishing)
    }

    @Test
    fun errorRowTypesOfferReloadOrLogIn() {
        val (main, pending) = openPending()
        val list = MainScreen.list(pending)
        // Load failure types 1 to 3 all offer reload with the given message; type 0 offers
        // re-login instead.
        for (type in 1..3) {
            pending.loadFail(type, "错误$type")
            assertEquals("重新加载", errorButton(list)!!.text.toString())
            assertEquals("错误$type", list.findViewById<TextView>(R.id.tv_empty_list_hint_tpsl).text.toString())
            // A failed load resets the counts, so the rectification tab reads 0.
            assertEquals("整改0件", tabText(pending, R.id.tab_rectification_tpsl))
            errorButton(list)!!.performClick()
            assertFalse(main.isFinishing)
        }
        pending.loadFail(0, "登录已过期")
        assertEquals("重新登录", errorButton(list)!!.text.toString())
    }

    @Test
    fun failedLoadReloadsOnlyAfterTheThrottleWindow() {
        AppRule.loginAs("demo-123")
        // The outage starts before the activity is built, so the very first pending load gets a
        // 503.
        val down = outage()
        val main = org.robolectric.Robolectric.buildActivity(com.evletix.life.tpsl_sdk.main.ui.MainTabActivity::class.java).setup().get()
        // The first load starts the 15 s throttle window measured from this point.
        val firstLoad = System.currentTimeMillis()
        val list = MainScreen.list(MainScreen.page(main, 0))
        assertTrue(AppRule.waitFor { errorButton(list) != null })
        assertEquals("重新加载", errorButton(list)!!.text.toString())
        assertEquals("服务器连接错误,请稍后再试", list.findViewById<TextView>(R.id.tv_empty_list_hint_tpsl).text.toString())

        down.set(false)
        // Counts the list requests received so far, draining the server queue, so later
        // comparisons see only new ones.
        val before = MainScreen.listRequests(backend, bodies).size
        pull(list as PullRefreshRecyclerview)   // within 15 s: dropped, and the pull ends
        // A reload click inside the window is dropped as well.
        errorButton(list)!!.performClick()
        main.idleFor(300)
        assertEquals(before, MainScreen.listRequests(backend, bodies).size)
        // The pull must still end its refreshing state even though no request went out.
        assertFalse(refreshing(list))

        // Waits until 15.5 s after the first load, half a second past the window, with a 16 s
        // limit on the wait.
        AppRule.waitFor(16000) { System.currentTimeMillis() - firstLoad > 15500 }
        errorButton(list)!!.performClick()
        assertTrue(AppRule.waitFor { MainScreen.rows(list).size == 5 })
        // Exactly one more request: the throttled pull and click sent none, and the late click
        // sent one.
        assertEquals(before + 1, MainScreen.listRequests(backend, bodies).size)
    }

    /** While the returned flag is set, the gateway in front of the backend answers 503 to everything. */
    private fun outage(): java.util.concurrent.atomic.AtomicBoolean {
        val down = java.util.concurrent.atomic.AtomicBoolean(true)
        // MockWebServer keeps its dispatcher in a private field; the backend's own dispatcher is
        // read out so the wrapper can pass requests to it once the outage ends.
        val field = okhttp3.mockwebserver.MockWebServer::class.java.getDeclaredField("dispatcher").apply { isAccessible = true }
        val real = field.get(backend.server) as okhttp3.mockwebserver.Dispatcher
        backend.server.setDispatcher(object : okhttp3.mockwebserver.Dispatcher() {
            // The flag is checked on every request, so clearing it takes effect from the next
            // request on.
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                if (down.get()) okhttp3.mockwebserver.MockResponse().setResponseCode(503) else real.dispatch(request)
        })
        return down
    }

    @Test
    fun copyPutsThePolicyNumberOnTheClipboard() {
        val (main, pending) = openPending()
        MainScreen.row(MainScreen.list(pending), "PRT1002").findViewById<View>(R.id.tv_copy_tpsl).performClick()
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("PRT1002", clip.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_content_tpsl).text.toString())
    }

    private fun errorButton(list: androidx.recyclerview.widget.RecyclerView): TextView? {
        // rows is called for its side effect: it idles the main looper and lays out the list so
        // the error row exists as a child.
        MainScreen.rows(list)
        // Returns null unless the error row's button is present and visible.
        return list.findViewById<TextView>(R.id.tv_empty_list_tpsl)?.takeIf { it.visibility == View.VISIBLE }
    }

    private fun refreshing(list: PullRefreshRecyclerview) =
        PullRefreshRecyclerview::class.java.getDeclaredField("isRefreshing").apply { isAccessible = true }.getBoolean(list)

    /** A finger drags the list down from its top and lets go; the header must have followed it (a pull, not a scroll). */
    private fun pull(list: PullRefreshRecyclerview) {
        val t = SystemClock.uptimeMillis()
        // Every event shares the down time t and x = 100; only y and the event time change.
        fun event(action: Int, y: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 100f, y, 0)
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50f))
        // The finger moves 650 px down in four steps from y = 50.
        for (y in listOf(150f, 300f, 500f, 700f)) list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, y))
        assertTrue((list.getChildAt(0) as com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.IPullRefreshHeader).getVisibleHeight() > 0)
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 700f))
    }

    private fun item(busiNum: String, status: String, scan: String? = null, record: String? = null, check: String? = null,
                     pos: String? = null, type: String = "NB"): PolicyListItem = Gson().fromJson("""{"busiNum":"$busiNum",
        "prtNo":"$busiNum","recordType":"$type","recordStatus":"$status","scanDateTime":${q(scan)},"recordDateTime":${q(record)},
        "checkDateTime":${q(check)},"posDateTime":${q(pos)},"appnt":{"name":"客户$busiNum","gender":1}}""", PolicyListItem::class.java)

    /**
     * A non-null value becomes a quoted JSON string and null becomes the JSON null literal; the
     * value is inserted unescaped, so it must not contain quotes.
     */
    private fun q(s: String?) = s?.let { "\"$it\"" } ?: "null"
}
