package com.evletix.life.tpsl.rtc

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.rtc.MeetingActivity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.rtc.ui.MeetingMemberView
import com.evletix.life.tpsl_sdk.service.MeetingService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.CreateRoomRequest
import com.evletix.life.tpsl_sdk.service.model.CreateRoomResponse
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Issue 8: the remote recording room (MeetingActivity) on the TRTC stand-in and the replacement backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
class MeetingTest {
    private lateinit var backend: RecordsBackend
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var room: CreateRoomResponse
    private val remotes = ArrayList<TRTCCloud>()

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("demo-123")
    }

    @After
    fun tearDown() {
        remotes.forEach { it.exitRoom() }
        TRTCMeeting.destroySharedInstance()
        backend.close()
    }

    /** As PolicyDetailActivity: the room from the server, the TRTC login, then the screen with its extras. */
    private fun openMeeting(busiNums: List<String> = listOf("BN1001"), watermark: String? = null, speech: String? = null): MeetingActivity {
        room = ServiceManager.instance.createService(MeetingService::class.java).createRoom(RequestUtils.createRequest(
            CreateRoomRequest(Configs.agentInfo.agentCode, Configs.agentInfo.agentType, busiNums.joinToString(","), "NB"))).blockingFirst().data!!
        var code = -1
        TRTCMeeting.sharedInstance(app).login(room.sdkAppId, room.userId, room.userSign) { c, _ -> code = c }
        assertEquals(0, code)
        val intent = Intent(app, MeetingActivity::class.java)
            .putStringArrayListExtra("policy_num_list", ArrayList(busiNums))
            .putExtra("dir_path", app.getExternalFilesDir("")!!.path + "/" + System.currentTimeMillis())
            .putParcelableArrayListExtra("id_num", arrayListOf(RoleEntity(2, "110101198001010011")))
            .putExtra("scan_date_time", "2026-12-01 10:00:00").putExtra("applicant_name", "张三").putExtra("applicant_gender", 1)
            .putExtra("record_type", "NB").putExtra("roomId", room.roomId).putExtra("room_max_user_num", room.maxUserNum)
            .putExtra("userId", room.userId).putExtra("customer_slide", room.userDocSliding)
            .putExtra("watermark_config", watermark).putExtra("speechShow_config", speech)
            .putExtra("applicant_birthday", "1980-01-01")
        return Robolectric.buildActivity(MeetingActivity::class.java, intent).setup().get()
    }

    /** A customer joining the room from elsewhere (a second TRTC client of the stand-in). */
    private fun remoteEnters(userId: String): TRTCCloud =
        TRTCCloud.sharedInstance(app).createSubCloud().also {
            remotes += it
            it.enterRoom(TRTCCloudDef.TRTCParams(room.sdkAppId, userId, "sig", room.roomId), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
        }

    private fun tiles(activity: MeetingActivity): List<String> =
        views(activity.findViewById(R.id.ll_meeting_member)).filterIsInstance<MeetingMemberView>().map { it.userId }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun roomState() = backend.state.rooms[room.roomId]!!

    @Test
    fun hostEntersRoomSeesCustomersComeAndGoAndLeaves() {
        val meeting = openMeeting()
        AppRule.waitFor(3000) { TRTCCloud.getRoomUsers(room.roomId) == listOf(room.userId) }
        assertEquals(listOf(room.userId), tiles(meeting))

        val customer = remoteEnters("customer-1")
        assertTrue(AppRule.waitFor(5000) { tiles(meeting) == listOf(room.userId, "customer-1") && roomState().members == setOf("customer-1") })
        customer.exitRoom()
        assertTrue(AppRule.waitFor(5000) { tiles(meeting) == listOf(room.userId) && roomState().members.isEmpty() })

        meeting.findViewById<View>(R.id.iv_close_tpsl).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertTrue(meeting.isFinishing)
        assertTrue(AppRule.waitFor(3000) { TRTCCloud.getRoomUsers(room.roomId).isEmpty() })
    }
}
