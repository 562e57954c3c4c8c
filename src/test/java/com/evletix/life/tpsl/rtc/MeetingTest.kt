/*
 * Runs MeetingActivity end to end under Robolectric, with the TRTC classes and a local
 * RecordsBackend whose room record the tests read and change directly. openMeeting does what the
 * policy screen would: it creates the room through MeetingService, logs TRTCMeeting in, then
 * builds the activity with the room's extras. Every room helper relies on the room it stores.
 * Tests add remote clients, press buttons and grant screen capture with a hand-built
 * MediaProjection token. They then wait for effects on the member tiles, on the room record
 * (members, geos, talk, the messages log) and in toasts or dialogs.
 */
package com.evletix.life.tpsl.rtc

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import backend.MeetingRoutes
import backend.MeetingRoutes.arr
import backend.MeetingRoutes.obj
import backend.MeetingRoutes.strings
import backend.RecordsBackend
import backend.RecordRoutes
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.rtc.MeetingActivity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.rtc.record.MeetingRecordManager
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.location.Location
import android.location.LocationManager
import com.google.gson.JsonObject
import org.junit.Assert.assertFalse

/** The remote recording room (MeetingActivity) on the TRTC stand-in and the replacement backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
class MeetingTest {
    /**
     * A new backend per test; tearDown closes it last.
     */
    private lateinit var backend: RecordsBackend
    /**
     * A getter, so it always reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by openMeeting; any helper that reads room state throws if it runs first.
     */
    private lateinit var room: CreateRoomResponse
    /**
     * Sub-clients added by remoteEnters; tearDown exits each so none stays in a room.
     */
    private val remotes = ArrayList<TRTCCloud>()
    /** What MediaProjection registered with the system (IMediaProjectionCallback), to stop capture as the system would. */
    private var systemSide: Any? = null
    /**
     * Kept so a test can drive the lifecycle, for example stop and restart, after the screen is
     * up.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MeetingActivity>

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("demo-123")
    }

    @After
    fun tearDown() {
        // Teardown order: remote clients leave, recording stops, WSManager and the shared meeting
        // are destroyed, and only then does the backend close.
        remotes.forEach { it.exitRoom() }
        MeetingRecordManager.instance.stopRecording()
        com.evletix.life.tpsl_sdk.service.WSManager.instance.destroy()
        TRTCMeeting.destroySharedInstance()
        backend.close()
    }

    /** As PolicyDetailActivity: the room from the server, the TRTC login, then the screen with its extras. */
    private fun openMeeting(busiNums: List<String> = listOf("BN1007"), watermark: String? = null, speech: String? = null,
                            from: String? = null): MeetingActivity {
        // Blocks on the first emission of createRoom, and data!! fails if the server sent none.
        // Busi nums are joined with commas, for example "BN1007,BN1008".
        room = ServiceManager.instance.createService(MeetingService::class.java).createRoom(RequestUtils.createRequest(
            CreateRoomRequest(Configs.agentInfo.agentCode, Configs.agentInfo.agentType, busiNums.joinToString(","), "NB"))).blockingFirst().data!!
        // Stays -1 unless the login callback runs. The assert right after login expects the
        // callback to have run with 0 by the time login returns.
        var code = -1
        TRTCMeeting.sharedInstance(app).login(room.sdkAppId, room.userId, room.userSign) { c, _ -> code = c }
        assertEquals(0, code)
        // dir_path uses the current time, so each run records into its own folder; later tests
        // check that folder's contents and its preferences entry.
        val intent = Intent(app, MeetingActivity::class.java)
            .putStringArrayListExtra("policy_num_list", ArrayList(busiNums))
            .putExtra("dir_path", app.getExternalFilesDir("")!!.path + "/" + System.currentTimeMillis())
            .putParcelableArrayListExtra("id_num", arrayListOf(RoleEntity(2, "110101198001010011")))
            .putExtra("scan_date_time", "2026-12-01 10:00:00").putExtra("applicant_name", "张三").putExtra("applicant_gender", 1)
            .putExtra("record_type", "NB").putExtra("roomId", room.roomId).putExtra("room_max_user_num", room.maxUserNum)
            .putExtra("userId", room.userId).putExtra("customer_slide", room.userDocSliding)
            .putExtra("watermark_config", watermark).putExtra("speechShow_config", speech)
            .putExtra("applicant_birthday", "1980-01-01").putExtra("from", from)
        // setup() runs create, start, postCreate, resume and visible, so the screen is showing
        // when it is returned.
        controller = Robolectric.buildActivity(MeetingActivity::class.java, intent).setup()
        return controller.get()
    }

    /** A customer joining the room from elsewhere (a second TRTC client of the stand-in). */
    private fun remoteEnters(userId: String): TRTCCloud =
        TRTCCloud.sharedInstance(app).createSubCloud().also {
            // Added to the list before entering, so tearDown exits it even if entering goes wrong.
            remotes += it
            // Enters with the room's app id and room id, a fixed signature and the video-call
            // scene.
            it.enterRoom(TRTCCloudDef.TRTCParams(room.sdkAppId, userId, "sig", room.roomId), TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
        }

    /**
     * Member tiles' user ids in depth-first view order, which the tests treat as grid order.
     */
    private fun tiles(activity: MeetingActivity): List<String> =
        views(activity.findViewById(R.id.ll_meeting_member)).filterIsInstance<MeetingMemberView>().map { it.userId }

    /**
     * Flattens the view tree depth first, each view before its children; a non-group yields only
     * itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Fails with !! if the backend holds no room under this id.
     */
    private fun roomState() = backend.state.rooms[room.roomId]!!
    private fun members() = roomState().strings("members").toSet()
    /**
     * Takes the room object's lock, the same one the document test holds while appending a
     * message, so the array is not read mid-change.
     */
    private fun log() = synchronized(roomState()) { roomState().arr("messages").map { it.asJsonObject } }
    /**
     * Null for both a missing field and a JSON null.
     */
    private fun roomString(name: String) = roomState().get(name)?.takeUnless { it.isJsonNull }?.asString

    @Test
    fun hostEntersRoomSeesCustomersComeAndGoAndLeaves() {
        val meeting = openMeeting()
        // This wait's result is not asserted; the tile check after it is what fails.
        AppRule.waitFor(3000) { TRTCCloud.getRoomUsers(room.roomId) == listOf(room.userId) }
        assertEquals(listOf(room.userId), tiles(meeting))

        val customer = remoteEnters("customer-1")
        // The host has a tile but is not in the server's members, which hold only the customer
        // here.
        assertTrue(AppRule.waitFor(5000) { tiles(meeting) == listOf(room.userId, "customer-1") && members() == setOf("customer-1") })
        customer.exitRoom()
        assertTrue(AppRule.waitFor(5000) { tiles(meeting) == listOf(room.userId) && members().isEmpty() })

        meeting.findViewById<View>(R.id.iv_close_tpsl).performClick()
        // Close asks for confirmation first; only confirming ends the meeting.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertTrue(meeting.isFinishing)
        // The host leaves the TRTC room after the screen closes, so the wait allows for it.
        assertTrue(AppRule.waitFor(3000) { TRTCCloud.getRoomUsers(room.roomId).isEmpty() })
    }

    private fun confirmLatestDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun invitationGoesThroughTheServerToWeChatWhichIsNotInstalledHere() {
        val meeting = openMeeting()
        meeting.findViewById<View>(R.id.tv_invite_meeting_tpsl).performClick()
        confirmLatestDialog()
        // The server's card and its picture arrive; the real WeChat SDK finds no WeChat app.
        assertTrue(AppRule.waitFor(5000) { toast() != null })
        assertEquals("微信分享失败", toast())
    }

    @Test
    fun shareOfAnotherAgentsRoomFails() {
        val meeting = openMeeting()
        roomState().addProperty("agentCode", "A9999")   // the room is another agent's
        meeting.findViewById<View>(R.id.tv_invite_meeting_tpsl).performClick()
        confirmLatestDialog()
        assertTrue(AppRule.waitFor(5000) { toast() != null })
        assertEquals("分享房间失败", toast())
    }

    /**
     * single() fails unless exactly one tile has this user id.
     */
    private fun deleteIcon(meeting: MeetingActivity, userId: String) =
        views(meeting.findViewById(R.id.ll_meeting_member)).filterIsInstance<MeetingMemberView>().single { it.userId == userId }
            .findViewById<View>(R.id.iv_delete_user_tpsl)

    @Test
    fun hostKicksACustomerOut() {
        val meeting = openMeeting()
        remoteEnters("customer-1")
        assertTrue(AppRule.waitFor(5000) { members() == setOf("customer-1") })
        assertEquals(View.VISIBLE, deleteIcon(meeting, "customer-1").visibility)
        deleteIcon(meeting, "customer-1").performClick()
        confirmLatestDialog()
        assertTrue(AppRule.waitFor(5000) { tiles(meeting) == listOf(room.userId) })
        // The server records the kicked customer under kicked.
        assertEquals(listOf("customer-1"), roomState().strings("kicked"))
        // The room is told who left (sent in the background).
        assertTrue(AppRule.waitFor(3000) { messages("control").map { it.get("command").asInt } == listOf(5, 1, 4) })
        // Exactly one control message carries command 1, and it is addressed to the kicked
        // customer.
        assertEquals("customer-1", log().single { it.get("msgType").asString == "control" &&
            it.getAsJsonObject("msgBody").get("command").asInt == 1 }.get("to").asString)
    }

    @Test
    fun kickTheServerRefusesKeepsTheCustomer() {
        val meeting = openMeeting()
        remoteEnters("customer-1")
        assertTrue(AppRule.waitFor(5000) { members() == setOf("customer-1") })
        roomState().add("members", com.google.gson.JsonArray())   // gone on the server's side already
        deleteIcon(meeting, "customer-1").performClick()
        confirmLatestDialog()
        assertTrue(AppRule.waitFor(5000) { toast() != null })
        // The server's refusal shows as a toast, and the customer's tile stays.
        assertEquals("用户不在房间内", toast())
        assertEquals(listOf(room.userId, "customer-1"), tiles(meeting))
    }

    /**
     * Writes a passed check (checkResult S, checkType 1) for every party MeetingRoutes lists for
     * the room, keyed by certificate number. It copies each party's type and name, and a repeat
     * call overwrites the same keys.
     */
    private fun passIdentityChecks() = MeetingRoutes.parties(backend.state, roomState()).forEach {
        roomState().obj("identityChecks").add(it.get("certiCode").asString, JsonObject().apply {
            addProperty("checkResult", "S"); addProperty("checkType", 1); addProperty("certiCode", it.get("certiCode").asString)
            addProperty("certiType", it.get("certiType").asInt); addProperty("name", it.get("name").asString)
        })
    }

    /**
     * Turns GPS on and sets its last fix, stamped with the current time.
     */
    private fun hereIs(lat: Double, lon: Double) {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
    }

    @Test
    fun preparationSendsTheLocationPollsIdentityChecksAndEnablesStart() {
        hereIs(31.22, 121.54)
        // The watermark and speech configs are passed raw as JSON strings in the intent.
        val meeting = openMeeting(watermark = """{"location":{"on":true},"time":{"on":true}}""", speech = """{"on":true}""")
        remoteEnters("customer-1")
        meeting.findViewById<View>(R.id.tv_next_step_tpsl).performClick()
        assertTrue(AppRule.waitFor(5000) { meeting.findViewById<View>(R.id.ll_pre_record_tpsl).visibility == View.VISIBLE })
        // The host's location is stored under its user id, with the backend's place name for the
        // coordinates set above.
        assertEquals("上海市浦东新区", roomState().obj("geos").getAsJsonObject(room.userId).get("locationName").asString)
        // Speech speed offered; the applicant is under 60, so "fast" is preselected.
        assertTrue(meeting.findViewById<View>(R.id.ll_high_speed_tpsl).isSelected)

        val start = meeting.findViewById<View>(R.id.tv_start_record_tpsl)
        // Waiting all 8 s and getting false shows that Start stayed off for the whole polling
        // period.
        assertFalse(AppRule.waitFor(8000) { start.isClickable })   // polled, but the customers have not passed
        passIdentityChecks()
        assertTrue(AppRule.waitFor(5000) { start.isClickable })
    }

    @Test
    fun noLocationAsksToTryAgain() {
        // Location is required, but no fix was set with hereIs.
        val meeting = openMeeting(watermark = """{"location":{"on":true},"time":{"on":false}}""")
        meeting.findViewById<View>(R.id.tv_next_step_tpsl).performClick()
        // Without a fix, the host is asked to try again and nothing is stored in geos.
        assertEquals("无位置信息，请再次尝试或者更换地点", AppRule.dialogText(R.id.tv_info_tpsl))
        assertEquals(0, roomState().obj("geos").size())
    }

    /** What the system's screen-capture consent hands back: a MediaProjection token (the host plays the system here). */
    private fun screenCaptureGrant(): Intent {
        // The hidden interface is loaded by name, and a dynamic proxy answers its calls.
        val iface = Class.forName("android.media.projection.IMediaProjection")
        // lateinit because the proxy and the binder refer to each other; the proxy reads binder
        // only when it is called.
        lateinit var binder: android.os.Binder
        // asBinder returns the binder. start keeps the callback in systemSide so a test can stop
        // capture later. applyVirtualDisplayFlags passes its flags through. Other boolean methods
        // answer true except canProjectAudio, int methods answer 0, and everything else answers
        // null.
        val impl = java.lang.reflect.Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, args ->
            when {
                m.name == "asBinder" -> binder
                m.name == "start" -> { systemSide = args!![0]; null }
                m.name == "applyVirtualDisplayFlags" -> args!![0]
                m.returnType == java.lang.Boolean.TYPE -> m.name != "canProjectAudio"
                m.returnType == Integer.TYPE -> 0
                else -> null
            }
        } as android.os.IInterface
        // queryLocalInterface returns the proxy, so the AIDL stub's asInterface on this binder
        // hands back impl directly instead of a remote proxy.
        binder = object : android.os.Binder() { override fun queryLocalInterface(descriptor: String) = impl }
        // The capture token travels to the activity in this extra of the result intent.
        return Intent().putExtras(android.os.Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    /** Up to the first step: the room is ready (customer in, checks passed), Start pressed, capture granted. */
    private fun startRecording(meeting: MeetingActivity, beforeGrant: () -> Unit = {}) {
        // The customer enters and passes checks before Next, so Start can become clickable.
        remoteEnters("customer-1")
        passIdentityChecks()
        meeting.findViewById<View>(R.id.tv_next_step_tpsl).performClick()
        val start = meeting.findViewById<View>(R.id.tv_start_record_tpsl)
        // Allows 12 s for the identity polling to see the passed checks.
        assertTrue(AppRule.waitFor(12000) { start.isClickable })
        start.performClick()
        var capture: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Earlier starts (the login's first screen) are still queued: look for the capture request.
        assertTrue(AppRule.waitFor(5000) {
            // Takes queued starts one by one until one has requestCode 256; any taken before it
            // are dropped.
            capture = generateSequence { shadowOf(meeting).nextStartedActivityForResult }.firstOrNull { it.requestCode == 256 }
            capture != null
        })
        // The capture request must target the same component as the system's own screen-capture
        // intent.
        assertEquals(android.media.projection.MediaProjectionManager::class.java.let { app.getSystemService(it).createScreenCaptureIntent().component },
            capture!!.intent.component)
        // Runs after Start and before the grant, so a test can change server state at exactly that
        // point.
        beforeGrant()
        // Delivers RESULT_OK with the fake token as the capture permission result.
        shadowOf(meeting).receiveResult(capture!!.intent, android.app.Activity.RESULT_OK, screenCaptureGrant())
    }

    @Test
    fun startRecordingChecksTheRoomSendsTheScriptAndOpensTheFirstStep() {
        val meeting = openMeeting(speech = """{"on":true}""")
        startRecording(meeting)
        // The script has two points, P1 and P2, so the counter opens at 1/2.
        assertEquals("1/2", meeting.findViewById<android.widget.TextView>(R.id.tv_step_num_tpsl).text.toString())
        assertEquals("6", roomString("recordMode"))   // broadcast, read by the app
        val talk = roomState().getAsJsonObject("talk")
        assertEquals(listOf("P1", "P2"), talk.getAsJsonArray("talkInfos").map { it.asJsonObject.get("pointID").asString })
        // Prefers talkTTS and falls back to talkContent when TTS is missing or JSON null.
        assertEquals("请问您是否清楚本产品的保险责任？请回答清楚。", talk.getAsJsonArray("talkInfos")[1].asJsonObject.get("talkTTS")?.takeUnless { it.isJsonNull }?.asString
            ?: talk.getAsJsonArray("talkInfos")[1].asJsonObject.get("talkContent").asString)
        assertEquals(1, talk.get("talkSpeed").asInt)
        assertTrue(AppRule.waitFor(3000) { log().any { it.get("msgType").asString == "talk" } })
    }

    @Test
    fun startIsRefusedWhileNoCustomerIsInTheRoomOnTheServer() {
        val meeting = openMeeting(speech = """{"on":true}""")
        remoteEnters("customer-1")
        passIdentityChecks()
        meeting.findViewById<View>(R.id.tv_next_step_tpsl).performClick()
        val start = meeting.findViewById<View>(R.id.tv_start_record_tpsl)
        assertTrue(AppRule.waitFor(12000) { start.isClickable })
        // Members are cleared only after Start became clickable, so only the check made at the
        // press can refuse.
        roomState().add("members", com.google.gson.JsonArray())
        start.performClick()
        assertTrue(AppRule.waitFor(5000) { toast() != null })
        assertEquals("房间内没有客户", toast())
        // After the refusal Start is still usable and no talk script was stored.
        assertTrue(start.isClickable)
        assertEquals(null, roomState().get("talk"))
    }

    /** The host's player: every clip plays for 600 ms. */
    private fun clipsPlay() = org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(600, 0) }

    /**
     * 0 when the audioFiles folder does not exist yet.
     */
    private fun downloadedClips() = java.io.File(app.getExternalFilesDir(""), "audioFiles").listFiles()?.size ?: 0

    /**
     * msgBody of each logged message of the given type, in log order.
     */
    private fun messages(type: String) = log().filter { it.get("msgType").asString == type }.map { it.getAsJsonObject("msgBody") }

    @Test
    fun stepsAreAnnouncedToTheRoomAndReadAloudClipByClip() {
        clipsPlay()
        val meeting = openMeeting(speech = """{"on":true}""")
        startRecording(meeting)
        val next = meeting.findViewById<View>(R.id.tv_next_step_tpsl)
        // Step 1: its text as two sentences of speech, downloaded and played one after the other, then Next.
        assertTrue(AppRule.waitFor(10000) { next.visibility == View.VISIBLE })
        // The clip count is cumulative, so 4 after step 2 means two more files.
        assertEquals(2, downloadedClips())
        assertEquals(listOf("P1"), messages("talk").map { it.get("pointID").asString })
        assertEquals("1/2", messages("talk")[0].get("currentProgress").asString)

        next.performClick()
        // The counter moves on the click itself, before anything is waited for.
        assertEquals("2/2", meeting.findViewById<android.widget.TextView>(R.id.tv_step_num_tpsl).text.toString())
        // Step 2 is read aloud too, then the room is told to listen for the customer's answer.
        assertTrue(AppRule.waitFor(10000) { messages("sr").isNotEmpty() })
        assertEquals(4, downloadedClips())
        assertEquals("请客户回答：清楚", messages("sr")[0].get("screenTips").asString)
    }

    /** Both steps run: the opening passes, the server hears no answer (the microphone is silent), the review opens. */
    private fun toReview(meeting: MeetingActivity) {
        clipsPlay()
        startRecording(meeting)
        val next = meeting.findViewById<View>(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor(10000) { next.visibility == View.VISIBLE })
        next.performClick()
        assertTrue(AppRule.waitFor(10000) { messages("sr").isNotEmpty() })
        assertTrue(AppRule.waitFor(15000) { next.visibility == View.VISIBLE })   // no answer within 5 s: Next is offered
        next.performClick()
        assertTrue(AppRule.waitFor(3000) { meeting.findViewById<View>(R.id.ll_preview_result_tpsl).visibility == View.VISIBLE })
    }

    @Test
    fun reviewShowsTheFailedCheckAndReRecordsTheChosenSteps() {
        val meeting = openMeeting(speech = """{"on":true}""")
        toReview(meeting)
        val review = meeting.findViewById<ViewGroup>(R.id.ll_preview_result_tpsl)
        // The review reports one failed point.
        assertEquals("预检1项不通过", review.findViewById<android.widget.TextView>(R.id.tv_result_tpsl).text.toString())
        // Selecting all and confirming re-records from the first step, so P1 is sent a third time
        // in the talk log.
        review.findViewById<View>(R.id.iv_select_all_tpsl).performClick()
        review.findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertEquals(View.GONE, review.visibility)
        assertEquals("1/2", meeting.findViewById<android.widget.TextView>(R.id.tv_step_num_tpsl).text.toString())
        assertTrue(AppRule.waitFor(3000) { messages("talk").map { it.get("pointID").asString } == listOf("P1", "P2", "P1") })
    }

    @Test
    fun finishingNotifiesTheServerTellsTheRoomAndOpensUpload() {
        val meeting = openMeeting(speech = """{"on":true}""")
        toReview(meeting)
        meeting.findViewById<ViewGroup>(R.id.ll_preview_result_tpsl).findViewById<View>(R.id.tv_stop_recording_tpsl).performClick()
        confirmLatestDialog()
        var upload: Intent? = null
        assertTrue(AppRule.waitFor(5000) {
            // Takes started activities one by one until UploadActivity; earlier ones are dropped.
            upload = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className?.endsWith("UploadActivity") == true }
            upload != null
        })
        val contNo = backend.state.policy("BN1007")!!.get("contNo").asString   // the server's, recorded on the policy
        assertEquals(contNo, upload!!.getStringExtra("contNo"))
        assertEquals("record", upload!!.getStringExtra("from"))
        // The recording folder is stored in the file_path preferences under contNo.
        assertEquals(meeting.intent.getStringExtra("dir_path"), app.getSharedPreferences("file_path", 0).getString(contNo, null))
        assertTrue(meeting.isFinishing)
        // The room is marked finished on the server shortly after the screen closes.
        assertTrue(AppRule.waitFor(3000) { roomState().get("finished")?.asBoolean == true })
    }

    @Test
    fun finishRefusedLeavesOnlyResendingTheNotice() {
        val meeting = openMeeting(speech = """{"on":true}""")
        toReview(meeting)
        val policy = backend.state.policy("BN1007")!!
        policy.addProperty("agentCode", "A9999")   // the policy was handed to another agent: the server refuses the notice
        meeting.findViewById<ViewGroup>(R.id.ll_preview_result_tpsl).findViewById<View>(R.id.tv_stop_recording_tpsl).performClick()
        confirmLatestDialog()
        val next = meeting.findViewById<View>(R.id.tv_next_step_tpsl)
        // After the refusal, Next is offered as the way to resend the notice.
        assertTrue(AppRule.waitFor(5000) { next.visibility == View.VISIBLE })
        assertEquals("保单不存在: BN1007", toast())
        // Ownership is restored, so the resend is accepted.
        policy.addProperty("agentCode", Configs.agentInfo.agentCode)
        next.performClick()
        assertTrue(AppRule.waitFor(5000) { meeting.isFinishing })
        assertEquals(2, messages("talk").size)   // no step was run again
    }

    @Test
    fun leavingTheScreenWhileRecordingEndsTheMeeting() {
        clipsPlay()
        val meeting = openMeeting(speech = """{"on":true}""")
        startRecording(meeting)
        // Pausing, stopping and bringing the screen back while recording counts as leaving it.
        controller.pause().stop()
        controller.restart().start().resume()
        assertEquals(meeting.getString(R.string.video_interrupted_tpsl), AppRule.dialogText(R.id.tv_warning_tpsl))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertTrue(meeting.isFinishing)
        // Only the host leaves the TRTC room; the customer stays in.
        assertTrue(AppRule.waitFor(3000) { TRTCCloud.getRoomUsers(room.roomId) == listOf("customer-1") })
        // No video file is left in the recording folder.
        assertFalse(java.io.File(meeting.intent.getStringExtra("dir_path"), "video.mp4").exists())
    }

    /** The device's encoders: H.264 from a surface, AAC (the host has none of its own). */
    private fun deviceEncoders() {
        val avc = android.media.MediaFormat.MIMETYPE_VIDEO_AVC
        val aac = android.media.MediaFormat.MIMETYPE_AUDIO_AAC
        // H.264 at 1280×720 and AAC at 48 kHz mono.
        for ((mime, format) in listOf(avc to android.media.MediaFormat.createVideoFormat(avc, 1280, 720),
                aac to android.media.MediaFormat.createAudioFormat(aac, 48000, 1))) {
            org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName(mime).setIsEncoder(true)
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setIsEncoder(true)
                    .apply { if (mime == avc) setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) }.build())
                .build())
            // Each encoder copies its input buffer to its output unchanged.
            org.robolectric.shadows.ShadowMediaCodec.addEncoder(mime, org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64000, 64000) { i, o -> o.put(i) })
        }
    }

    @Test
    fun customersAnswerIsHeardOverTheSocketFromTheRoomsAudio() {
        deviceEncoders()
        val heard = java.util.concurrent.atomic.AtomicInteger()   // bytes of PCM the server's recogniser got
        RecordRoutes.state(backend).recognizer = { pcm -> heard.set(pcm.size); if (pcm.isNotEmpty()) "清楚。" else null }   // what the customer says
        clipsPlay()
        val meeting = openMeeting(speech = """{"on":true}""")
        startRecording(meeting)
        val next = meeting.findViewById<View>(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor(10000) { next.visibility == View.VISIBLE })
        next.performClick()
        // The answer is recognised from the microphone frames the capture lets through: success is told to the room
        // and the review follows without pressing Next.
        assertTrue(AppRule.waitFor(20000) { meeting.findViewById<View>(R.id.ll_preview_result_tpsl).visibility == View.VISIBLE })
        assertTrue(heard.get() >= 32000)   // a second of 16 kHz audio
        assertTrue(messages("sr").any { it.get("success")?.takeUnless { s -> s.isJsonNull }?.asBoolean == true })
        // With the answer recognised, the one checked point passes.
        assertEquals("预检1项全部通过", meeting.findViewById<android.widget.TextView>(R.id.tv_result_tpsl).text.toString())
    }

    private fun tile(meeting: MeetingActivity, userId: String) =
        views(meeting.findViewById(R.id.ll_meeting_member)).filterIsInstance<MeetingMemberView>().single { it.userId == userId }

    /**
     * The PDFView inside the first RemoteSignView; null until a document with at least one page is
     * loaded.
     */
    private fun pdf(meeting: MeetingActivity) = views(meeting.findViewById(R.id.rl_root_tpsl))
        .filterIsInstance<com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView>().firstOrNull()
        ?.findViewById<com.github.barteksc.pdfviewer.PDFView>(R.id.pdfview_tpsl)?.takeIf { it.pageCount > 0 }

    /** The room's progress reports of the document ([pointID, docNum, atBottom, percent]). */
    private fun progress() = messages("progress").map { listOf(it.get("pointID").asString, it.getAsJsonObject("docInfo").get("docNum").asString,
        it.get("atBottom").asBoolean, it.getAsJsonArray("readPercent").last().asInt) }

    /** The customer's phone: it opens the QR address and, on [sign], posts the signature. */
    private fun phone(url: String, sign: Boolean): Int {
        // Uses the SDK's own Https socket factory and hostname verifier rather than the system
        // defaults.
        val client = okhttp3.OkHttpClient.Builder().sslSocketFactory(com.evletix.life.tpsl_sdk.service.Https.createSSLSocketFactory())
            .hostnameVerifier(com.evletix.life.tpsl_sdk.service.Https.createHostnameVerifier()).build()
        // Scanning is a GET of the QR address; signing POSTs an empty body to the same query with
        // /scan? replaced by /submit?.
        val request = if (!sign) okhttp3.Request.Builder().url(url).build()
        else okhttp3.Request.Builder().url(url.replace("/scan?", "/submit?")).post(okhttp3.RequestBody.create(null, ByteArray(0))).build()
        // Returns the HTTP status; use closes the response.
        return client.newCall(request).execute().use { it.code() }
    }

    @Test
    fun documentIsReadInTheRoomHandedToTheCustomerAndSigned() {
        val meeting = openMeeting(listOf("BN1003"), speech = """{"on":true}""")   // its step: read and sign the application confirmation
        startRecording(meeting)
        // The document the server lists for the step, downloaded from it: the seed's three pages, below them the QR code
        // of the sign task the server opened, which the room was sent before the document.
        assertTrue(AppRule.waitFor(10000) { pdf(meeting) != null })
        // Three pages are loaded from the document the server lists for the step.
        assertEquals(3, pdf(meeting)!!.pageCount)
        val task = RecordRoutes.state(backend).signTasks.values.single()
        // The sign task's id was sent to the room in a sign message.
        assertEquals(task.get("docsignId").asString, messages("sign").single().get("docsignId").asString)
        val doc = messages("doc").single()
        assertEquals(listOf("D-CONFIRM", "APPLY_CONFIRM"), listOf("docNum", "docCategory").map { doc.getAsJsonObject("docInfo").get(it).asString })
        // This first document message is the unsigned copy.
        assertFalse(doc.get("signDoc").asBoolean)
        // The video shrinks beside the document; the host holds the scrolling and its reading is reported to the room.
        assertEquals(View.VISIBLE, tile(meeting, room.userId).findViewById<View>(R.id.iv_transfer_authority_tpsl).visibility)
        // Scrolling halfway down is reported as 50 percent, not yet at the bottom.
        pdf(meeting)!!.setPositionOffset(0.5f)
        assertTrue(AppRule.waitFor(3000) { progress() == listOf(listOf("R01", "D-CONFIRM", false, 50)) })

        // Handed to the customer: what the customer's side reports through the server moves the host's document.
        tile(meeting, "customer-1").performClick()
        assertTrue(AppRule.waitFor(5000) { tile(meeting, "customer-1").findViewById<View>(R.id.iv_transfer_authority_tpsl).visibility == View.VISIBLE })
        assertEquals("customer-1", roomString("slideUserId"))
        synchronized(roomState()) {
            // Appends a progress message as if from customer-1, with the next msgId, under the
            // lock log() takes.
            roomState().arr("messages").add(com.google.gson.JsonParser.parseString("""{"from": "customer-1", "to": "*", "roomId": ${room.roomId},
                "msgId": ${log().size + 1}, "msgType": "progress", "msgBody": {"atBottom": false,
                "docInfo": {"docCategory": "APPLY_CONFIRM", "docNum": "D-CONFIRM"}, "pointID": "R01", "readPercent": [75]}}"""))
        }
        // The host's view follows the customer's 75 percent.
        assertTrue(AppRule.waitFor(5000) { Math.abs(pdf(meeting)!!.positionOffset - 0.75f) < 0.01f })
        // A tap on the host's own tile takes it back; the host reports from where the customer left it.
        tile(meeting, room.userId).performClick()
        assertTrue(AppRule.waitFor(5000) { roomString("slideUserId") == room.userId })
        // The command-8 control messages name customer-1 and then the host, matching the two
        // handovers.
        assertEquals(listOf("customer-1", room.userId), messages("control").filter { it.get("command").asInt == 8 }.map { it.get("userId").asString })
        assertTrue(AppRule.waitFor(3000) { progress().last() == listOf("R01", "D-CONFIRM", false, 75) })
        pdf(meeting)!!.setPositionOffset(1f)
        // Reaching the end reports atBottom true and 100.
        assertTrue(AppRule.waitFor(3000) { progress().last() == listOf("R01", "D-CONFIRM", true, 100) })

        // The customer scans the QR code below the document and signs; the signed copy is shown and sent to the room.
        val qr = RecordRoutes.state(backend).qrcodes.keys.single()
        assertEquals(200, phone("https://records.example/docsign/h5/scan?qrcodeId=$qr", sign = false))
        // Its state is polled from 5 s after the end was reached: scanned, the QR code moves beside the video.
        assertTrue(AppRule.waitFor(10000) { meeting.findViewById<View>(R.id.tv_qrcode_rescan_tpsl).visibility == View.VISIBLE })
        assertEquals(200, phone("https://records.example/docsign/h5/scan?qrcodeId=$qr", sign = true))
        assertTrue(AppRule.waitFor(25000) { messages("doc").size == 2 && pdf(meeting) != null })   // the result is polled after 15 s
        assertTrue(messages("doc").last().get("signDoc").asBoolean)
        assertTrue(messages("doc").last().getAsJsonObject("docInfo").get("docUrl").asString.endsWith("docsignId=" + task.get("docsignId").asString))
        // The signed copy replaces the document view once loaded: the host reads that one to its end.
        val finish = meeting.findViewById<View>(R.id.tv_sign_finish_tpsl)
        // The offset is set again on each poll, since the signed copy may replace the view between
        // tries.
        assertTrue(AppRule.waitFor(5000) { pdf(meeting)?.setPositionOffset(1f); finish.isShown })
        finish.performClick()
        // The step's result is the signed one.
        assertTrue(AppRule.waitFor(3000) { meeting.findViewById<View>(R.id.ll_preview_result_tpsl).visibility == View.VISIBLE })
        // The review shows the point as signed.
        assertTrue(meeting.findViewById<android.widget.TextView>(R.id.tv_pass_tpsl).text.contains("已签字"))
    }

    @Test
    fun roomTakesNoMoreThanItsSizeAllows() {
        val meeting = openMeeting()   // the server's rooms hold maxUserNum (host included)
        // maxUserNum customers plus the host is one more than the room holds, so the last to enter
        // should be kept out.
        val customers = (1..room.maxUserNum).map { "customer-$it" }
        customers.forEach { remoteEnters(it) }
        assertTrue(AppRule.waitFor(5000) { members().size == room.maxUserNum - 1 })
        // A 1 s wait with a never-true condition gives a late join time to show before the check.
        AppRule.waitFor(1000) { false }
        // Both lists are sorted, so only membership is compared.
        assertEquals((listOf(room.userId) + customers.dropLast(1)).sorted(), tiles(meeting).sorted())   // in grid order
        assertFalse(customers.last() in members())
    }

    @Test
    fun customerWithoutLocationHoldsTheStart() {
        // The host has a fix but the customer has none on the server.
        hereIs(39.93, 116.41)
        val meeting = openMeeting(watermark = """{"location":{"on":true},"time":{"on":false}}""", speech = """{"on":true}""")
        remoteEnters("customer-1")   // the customer has sent no location to the server
        passIdentityChecks()
        meeting.findViewById<View>(R.id.tv_next_step_tpsl).performClick()
        val start = meeting.findViewById<View>(R.id.tv_start_record_tpsl)
        assertTrue(AppRule.waitFor(12000) { start.isClickable })
        start.performClick()
        // The missing customer location stops the start before anything is sent.
        assertEquals("无位置信息，请再次尝试或者更换地点", AppRule.dialogText(R.id.tv_info_tpsl))
        assertEquals(null, roomString("recordMode"))   // nothing was asked of the server
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel_tpsl).performClick()
        // Cancel leaves Start usable for another try.
        assertTrue(start.isClickable)
    }

    @Test
    fun hostsLocationSentAfterTheCustomerCameLetsTheStartThrough() {
        hereIs(39.93, 116.41)
        val meeting = openMeeting(watermark = """{"location":{"on":true},"time":{"on":false}}""", speech = """{"on":true}""")
        // The customer's side has stored its location as it joined, before the host sent its own.
        roomState().obj("geos").add("customer-1", JsonObject().apply {
            addProperty("userId", "customer-1"); addProperty("locationName", "北京市东城区")
            addProperty("longitude", 116.42); addProperty("latitude", 39.92); add("roles", com.google.gson.JsonArray().apply { add(2) })
        })
        remoteEnters("customer-1")
        passIdentityChecks()
        // Both tiles are waited for before Next, so the customer's stored location is in place
        // first.
        assertTrue(AppRule.waitFor(5000) { tiles(meeting) == listOf(room.userId, "customer-1") })
        meeting.findViewById<View>(R.id.tv_next_step_tpsl).performClick()
        val start = meeting.findViewById<View>(R.id.tv_start_record_tpsl)
        assertTrue(AppRule.waitFor(12000) { start.isClickable })
        // With both locations present, the start goes through and recordMode is set.
        start.performClick()
        assertTrue(AppRule.waitFor(5000) { roomString("recordMode") == "6" })   // recordable asked and granted
    }

    @Test
    fun speechAudioThatCannotBeHadLetsTheStepBeSkipped() {
        clipsPlay()
        val meeting = openMeeting(speech = """{"on":true}""")
        startRecording(meeting)
        // The first clip came; the server has since lost the script, so the second cannot be had.
        assertTrue(AppRule.waitFor(5000) { downloadedClips() == 1 })
        // Removing the script from the room makes later clip downloads fail.
        roomState().remove("talk")
        assertTrue(AppRule.waitFor(5000) { AppRule.dialogText(R.id.tv_info_tpsl) == "语音播放失败，是否跳过该环节？" })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()   // 跳过
        assertEquals("2/2", meeting.findViewById<android.widget.TextView>(R.id.tv_step_num_tpsl).text.toString())
    }

    @Test
    fun trialRunStartsWithItsHintAndEndsInTheTrialList() {
        val meeting = openMeeting(listOf("TR0001"), speech = """{"on":true}""", from = "trial")   // a practice policy
        val root = meeting.findViewById<ViewGroup>(R.id.rl_root_tpsl)
        // Looks only at the root's direct children.
        fun has(cls: Class<*>) = (0 until root.childCount).any { cls.isInstance(root.getChildAt(it)) }
        assertTrue(has(com.evletix.life.tpsl_sdk.record.ui.TrialHintView::class.java))
        assertFalse(has(com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView::class.java))
        meeting.findViewById<View>(R.id.tv_next_step_tpsl).performClick()   // the hint gives way to the device check
        assertFalse(has(com.evletix.life.tpsl_sdk.record.ui.TrialHintView::class.java))
        assertTrue(has(com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView::class.java))

        startRecording(meeting)   // its one step, nothing read aloud or checked
        val next = meeting.findViewById<View>(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor(10000) { next.visibility == View.VISIBLE })
        next.performClick()
        assertTrue(AppRule.waitFor(3000) { meeting.findViewById<View>(R.id.ll_preview_result_tpsl).visibility == View.VISIBLE })
        meeting.findViewById<ViewGroup>(R.id.ll_preview_result_tpsl).findViewById<View>(R.id.tv_stop_recording_tpsl).performClick()
        confirmLatestDialog()
        var trial: Intent? = null
        assertTrue(AppRule.waitFor(5000) {
            trial = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className?.endsWith("TrialActivity") == true }
            trial != null
        })
        // The backend recorded one trial run, for TR0001.
        assertEquals("TR0001", RecordRoutes.state(backend).trialRuns.single().get("busiNums").asString)
        assertFalse(java.io.File(meeting.intent.getStringExtra("dir_path")!!).exists())   // a trial keeps nothing
        assertTrue(AppRule.waitFor(3000) { roomState().get("finished")?.asBoolean == true })
    }

    @Test
    fun stepMessageRefusedCanBeSentAgain() {
        clipsPlay()
        val meeting = openMeeting(speech = """{"on":true}""")
        startRecording(meeting) { roomState().addProperty("finished", true) }   // the room refuses step messages
        // With the room finished, the first step's message is refused and a retry-or-skip dialog
        // appears.
        assertTrue(AppRule.waitFor(5000) { AppRule.dialogText(R.id.tv_info_tpsl) == "消息推送失败，是否跳过该环节？" })
        // Nothing was logged for the refused step.
        assertTrue(messages("talk").isEmpty())
        roomState().addProperty("finished", false)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel_tpsl).performClick()   // 重试
        assertTrue(AppRule.waitFor(5000) { messages("talk").map { it.get("pointID").asString } == listOf("P1") })
        assertTrue(AppRule.waitFor(5000) { downloadedClips() >= 1 })
    }

    @Test
    fun captureStoppedByTheSystemEndsTheMeeting() {
        deviceEncoders(); clipsPlay()
        val meeting = openMeeting(speech = """{"on":true}""")
        startRecording(meeting)
        AppRule.waitFor(2000) { false }   // capture runs
        // Calls onStop on the callback the proxy saved at start, as the system does when it ends a
        // projection; the !! fails if capture never started.
        systemSide!!.javaClass.getMethod("onStop").invoke(systemSide)
        assertTrue(AppRule.waitFor(3000) { AppRule.dialogText(R.id.tv_warning_tpsl) == meeting.getString(R.string.video_exception_tpsl) })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertTrue(meeting.isFinishing)
    }
}
