/*
 * Opens the main screen, waits for the pending page's first list request, then clicks the
 * inspecting tab and the finished tab in turn. For each, it waits for that page's rows and its new
 * getProcessList request, then checks the rows, the pull-to-refresh header, the request body's
 * listType and includingLocalFinished fields, and that tapping a row starts no activity. Request
 * bodies pile up in one list because MainScreen.listRequests drains the server's queue into it, so
 * the count after each tab is page + 1.
 */
package com.evletix.life.tpsl.maintab

import android.widget.TextView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.AppRule.idleFor
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshHeaderView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The inspecting and finished pages list getProcessList types "1" and "2"; their rows open nothing. */
@RunWith(RobolectricTestRunner::class)
class InspectingFinishedTest {
    private lateinit var backend: RecordsBackend
    /**
     * Filled only by MainScreen.listRequests, which takes each received request off the server
     * once, so every body appears here exactly once in arrival order.
     */
    private val bodies = mutableListOf<String>()

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun inspectingAndFinishedPagesListTheirTypes() {
        val main = MainScreen.open()
        // Page 0 loads when the screen opens, so exactly one list request must arrive before any
        // tab is clicked; the later counts build on this one.
        assertTrue(AppRule.waitFor { MainScreen.listRequests(backend, bodies).size == 1 })   // the pending page's
        for ((tab, page, type, policy) in listOf(Quad(R.id.tv_inspecting_tpsl, 1, "1", "PRT1005"), Quad(R.id.tv_finished_tpsl, 2, "2", "PRT1006"))) {
            main.findViewById<TextView>(tab).performClick()
            val list = MainScreen.list(MainScreen.page(main, page))
            // Waiting on both the rows and the request count makes bodies.last() this page's body:
            // the inspecting page needs 2 requests, the finished page 3.
            assertTrue(AppRule.waitFor { MainScreen.rows(list).isNotEmpty() && MainScreen.listRequests(backend, bodies).size == page + 1 })
            assertEquals(listOf(policy), MainScreen.rows(list))
            assertTrue(list.getChildAt(0) is PullRefreshHeaderView)   // the list got its pull-to-refresh header
            val body = JsonParser.parseString(bodies.last()).asJsonObject
            assertEquals(type, body.get("listType").asString)
            // A missing includingLocalFinished field counts as false, so only type "2" has to send
            // true.
            assertEquals(type == "2", body.get("includingLocalFinished")?.asBoolean ?: false)
            MainScreen.row(list, policy).performClick()
            // Idling lets any activity start be recorded before asserting that none happened.
            main.idleFor(100)
            assertNull(shadowOf(main).nextStartedActivity)
        }
        // One request for the pending page plus one per tab; a row click must not trigger another
        // list load.
        assertEquals(3, bodies.size)
    }

    private data class Quad(val tab: Int, val page: Int, val type: String, val policy: String)
}
