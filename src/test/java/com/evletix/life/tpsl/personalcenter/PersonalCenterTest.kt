/*
 * Drives the personal center screen against a fresh local backend with agent A0001 logged in. It
 * checks what the screen shows from the server's certificate entries, and covers deleting a
 * licence picture, previewing ID card pictures and logging out. setUp resets the singletons and
 * Glide before starting the backend, then logs in and makes the JVM trust the backend so picture
 * downloads succeed. open waits until the content view is visible, the sign that certificate data
 * has loaded. Server-side effects are read back through CertiFixtures.certi, where type 909 is the
 * licence entry and type 1 the ID card entry.
 */
package com.evletix.life.tpsl.personalcenter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.personalcenter.CertiFixtures.click
import com.evletix.life.tpsl.personalcenter.CertiFixtures.visibility
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.personalcenter.PersonalCenterActivity
import com.evletix.life.tpsl_sdk.ui.PicturePreviewActivity
import com.evletix.life.tpsl_sdk.utils.Configs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The personal center shows, deletes and previews the agent's certificates from the server. */
@RunWith(RobolectricTestRunner::class)
class PersonalCenterTest {
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        com.bumptech.glide.Glide.tearDown()   // Glide's singleton and its memory cache outlive a test
        backend = RecordsBackend().start()
        AppRule.loginAs("demo-123")
        // Done after login and before any screen opens, because the pictures are fetched over
        // HTTPS through the default socket factory.
        CertiFixtures.trustBackend()
    }

    @After
    fun tearDown() = backend.close()

    private fun open(idCard: Boolean = false): PersonalCenterActivity {
        // is_id_card picks the ID card tab, rather than the licence tab, as the starting view.
        val intent = Intent(RuntimeEnvironment.getApplication(), PersonalCenterActivity::class.java).putExtra("is_id_card", idCard)
        val activity = Robolectric.buildActivity(PersonalCenterActivity::class.java, intent).setup().get()
        assertTrue(AppRule.waitFor { activity.visibility(R.id.view_personal_center) == View.VISIBLE })
        return activity
    }

    private fun text(activity: PersonalCenterActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun showsBothCertificatesWithServerPicturesAndWarnsOfTheExpiredLicence() {
        val center = open()
        assertEquals("王小明", text(center, R.id.tv_agent_name))
        assertEquals("工号：A0001", text(center, R.id.tv_agent_code))
        assertEquals("证件有效期：2025-06-30", text(center, R.id.tv_certi_zy_validity_period))
        // The warning is raised while the data loads, so it is already the latest toast once open
        // returns.
        assertEquals("你的展业证已过期，请更新", CertiFixtures.toast())
        assertTrue(AppRule.waitFor { center.findViewById<ImageView>(R.id.tv_certi_zy_pic).drawable != null })
        // requestedPaths drains the server's request queue, so each call sees only requests made
        // since the last one. The licence picture must have been fetched from the server.
        assertTrue("/files/seed/A0001_zy.jpg" in CertiFixtures.requestedPaths(backend))

        center.click(R.id.tv_tab_id_card)
        assertEquals(View.VISIBLE, center.visibility(R.id.view_id_card))
        assertEquals(2, center.findViewById<ViewPager>(R.id.vp_id_card_pic).adapter!!.count)
        assertEquals("证件有效期：2036-05-12", text(center, R.id.tv_id_card_validity_period))
        // On the first of two pages the left arrow is hidden and the right arrow shown.
        assertEquals(View.INVISIBLE, center.visibility(R.id.iv_id_card_arrow_left))
        assertEquals(View.VISIBLE, center.visibility(R.id.iv_id_card_arrow_right))
    }

    @Test
    fun certificateTypeNotEnabledShowsTheTipAndNothingToPreview() {
        // Edits the server's state before open, so the very first load already reports the licence
        // type as not enabled.
        CertiFixtures.certi(backend, 909).addProperty("enable", false)
        val center = open()
        assertEquals(View.VISIBLE, center.visibility(R.id.tv_certi_zy_not_open_tip))
        assertEquals(View.INVISIBLE, center.visibility(R.id.view_certi_zy_content))
        assertNull(CertiFixtures.toast())   // not enabled: no expiry warning either
        center.click(R.id.tv_certi_zy_look)
        // With the type disabled, tapping preview starts no activity at all.
        assertNull(AppRule.nextStarted())
    }

    @Test
    fun deleteAfterConfirmClearsThePictureOnTheServerAndOnScreen() {
        val center = open()
        center.click(R.id.tv_certi_zy_delete)
        assertEquals("清空之后，当前证件照片将被删除。确认要清空吗？", AppRule.dialogText(R.id.tv_info_tpsl))
        CertiFixtures.clickInDialog(R.id.tv_confirm_tpsl)
        assertTrue(AppRule.waitFor { center.visibility(R.id.tv_certi_zy_no_pic) == View.VISIBLE })
        // Only the licence entry lost its files; the ID card entry keeps both of its files.
        assertEquals(0, CertiFixtures.certi(backend, 909).getAsJsonArray("fileInfos").size())
        assertEquals(2, CertiFixtures.certi(backend, 1).getAsJsonArray("fileInfos").size())

        // A second delete finds no picture, so it shows a toast instead of asking for confirmation
        // again.
        center.click(R.id.tv_certi_zy_delete)   // nothing left to delete
        assertEquals("暂无展业证图片", CertiFixtures.toast())
    }

    @Test
    fun previewShowsTheIdCardPicturesWithArrowsAndCloses() {
        val center = open(idCard = true)
        center.click(R.id.tv_id_card_look)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val urls = intent.getStringArrayListExtra("preview_pics")!!
        // Only the part after the host is compared, so the check does not depend on the base URL.
        assertEquals(listOf("files/seed/A0001_idcard_front.jpg", "files/seed/A0001_idcard_back.jpg"), urls.map { it.substringAfter("records.example/") })

        val preview = Robolectric.buildActivity(PicturePreviewActivity::class.java, intent).setup().get()
        val pager = preview.findViewById<ViewPager>(R.id.vp_pic)
        assertEquals(2, pager.adapter!!.count)
        // Paging starts at page 0 of 2 with the left arrow hidden. One tap right moves to page 1,
        // which shows the left arrow and hides the right one.
        assertEquals(View.INVISIBLE, preview.visibility(R.id.iv_arrow_left))
        preview.click(R.id.iv_arrow_right)
        assertEquals(1, pager.currentItem)
        assertEquals(View.VISIBLE, preview.visibility(R.id.iv_arrow_left))
        assertEquals(View.INVISIBLE, preview.visibility(R.id.iv_arrow_right))
        preview.click(R.id.iv_close)
        assertTrue(preview.isFinishing)
    }

    @Test
    fun logoutOnlyForTheTpslAppAndAfterConfirmBroadcastsAndCloses() {
        // With the source set by this login, the logout button stays hidden.
        assertEquals(View.GONE, open().visibility(R.id.tv_right_tpsl))   // logged in from ExampleBroker

        val source = Configs.source
        // Configs.source is process-wide, so the old value is restored in finally even when an
        // assertion fails.
        Configs.source = "TPSLApp"
        try {
            val center = open()
            var loggedOut = false
            // The flag is set only by a local broadcast carrying the logout action.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) { loggedOut = true }
            }, IntentFilter("com.evletix.life.tpsl.logout"))
            center.click(R.id.tv_right_tpsl)
            assertEquals("确定要退出当前账号吗？", AppRule.dialogText(R.id.tv_info_tpsl))
            CertiFixtures.clickInDialog(R.id.tv_confirm_tpsl)
            assertTrue(loggedOut)
            assertTrue(center.isFinishing)
        } finally {
            Configs.source = source
        }
    }
}
