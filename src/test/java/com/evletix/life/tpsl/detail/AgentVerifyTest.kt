/*
 * Robolectric tests of starting a recording from the policy detail of BN1001, either locally in
 * RecordActivity or remotely in MeetingActivity, and of the agent identity check that may come
 * first. agentCheck edits agent A0001's check type and phone in the backend state; startLocal
 * picks the applicant's photo and taps the local record button. The SMS path reads the six-digit
 * code from the backend's sent-SMS log and types it into SmsVerifyDialog. The face path drives
 * FaceVerifyActivity and FaceVerifyRecordActivity by hand on a shadow camera and camcorder
 * profile, writing the given clip as the recorder's output. Sessions are cleared in setUp so tests
 * can assert on the single session a start creates.
 */
package com.evletix.life.tpsl.detail

import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.CamcorderProfile
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.detail.PolicyDetailTest.Companion.openDetail
import com.evletix.life.tpsl.detail.PolicyDetailTest.Companion.photoFile
import com.evletix.life.tpsl.detail.PolicyDetailTest.Companion.pickPhoto
import com.evletix.life.tpsl.detail.PolicyDetailTest.Companion.toastText
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.PolicyDetailActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.dialog.AgentIdentityVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.VideoUploadDialog
import com.evletix.life.tpsl_sdk.faceverify.FaceVerifyActivity
import com.evletix.life.tpsl_sdk.faceverify.record.FaceVerifyRecordActivity
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.rtc.MeetingActivity
import java.io.File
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
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

/** Starting a local or remote recording, with the agent's check by SMS code or by face clip. */
@RunWith(RobolectricTestRunner::class)
class AgentVerifyTest {
    private lateinit var backend: RecordsBackend

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        backend.state.sessions.clear()   // only the sessions these jobs open (the seed's recording sessions aside)
        AppRule.loginAs("demo-123")
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Edits A0001's record in place; the default phone is the one smsDialogWithCode looks for in
     * the SMS log.
     */
    private fun agentCheck(checkType: Int, phone: String = "13800000001") = backend.state.agentByCode("A0001")!!.run {
        getAsJsonObject("identityCheck").addProperty("checkType", checkType)
        getAsJsonObject("userInfo").addProperty("phoneNo", phone)
    }

    /** The detail of BN1001 with the applicant's (= the insured's) photo, its local record button tapped. */
    private fun startLocal(): PolicyDetailActivity = openDetail(backend, "BN1001").also {
        pickPhoto(it, 0)
        // The button becomes clickable with the applicant's photo alone.
        assertTrue(it.findViewById<View>(R.id.tv_start_record_tpsl).isClickable)   // the photo also stands for the insured
        it.findViewById<View>(R.id.tv_start_record_tpsl).performClick()
    }

    private fun started(): Intent? {
        var intent: Intent? = null
        // Polls by popping, so each failed poll removes nothing; null is returned if nothing
        // starts within the limit.
        AppRule.waitFor { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        return intent
    }

    private inline fun <reified T> dialog(): T {
        // Waits until the latest dialog is both of type T and showing, then casts it.
        assertTrue(AppRule.waitFor { ShadowDialog.getLatestDialog() is T && ShadowDialog.getLatestDialog().isShowing })
        return ShadowDialog.getLatestDialog() as T
    }

    private fun smsDialogWithCode(): Pair<SmsVerifyDialog, String> {
        dialog<AgentIdentityVerifyDialog>().findViewById<View>(R.id.tv_sms_verify_tpsl).performClick()
        val sms = dialog<SmsVerifyDialog>()
        // Takes the last SMS sent to that phone; the first six-digit run in its text is the code,
        // and !! fails if there is none.
        val text = backend.state.sms.last { it.get("phone").asString == "13800000001" }.get("text").asString
        return sms to Regex("\\d{6}").find(text)!!.value
    }

    private fun type(dialog: SmsVerifyDialog, code: String) {
        val field = dialog.findViewById<EditText>(R.id.et_verification_code_tpsl)
        // Digits are appended one at a time, as typing would, rather than set all at once.
        code.forEach { field.append(it.toString()) }
    }

    @Test
    fun withoutAgentCheckLocalRecordingOpensRecordActivityWithItsExtras() {
        agentCheck(0)
        startLocal()
        val intent = started()!!
        assertEquals(RecordActivity::class.java.name, intent.component!!.className)
        val session = backend.state.sessions.values.single()
        assertEquals(session.get("id").asString, intent.getStringExtra("session_id"))
        assertEquals(arrayListOf("BN1001"), intent.getStringArrayListExtra("policy_num_list"))
        assertEquals("detail", intent.getStringExtra("page_from"))
        assertEquals("NB", intent.getStringExtra("record_type"))
        val roles = intent.getParcelableArrayListExtra<RoleEntity>("id_num")!!
        // Roles 2 and 3 carry the same ID number because the applicant is also the insured.
        assertEquals(listOf(2 to "110101198001010011", 3 to "110101198001010011"), roles.map { it.role to it.certiCode })
        assertTrue(intent.getStringExtra("docShow_config")!!.contains("signOnShow"))
        assertEquals("1980-01-01", intent.getStringExtra("applicant_birthday"))
    }

    @Test
    fun aPhotoGoneFromDiskStopsTheStartBeforeAnySession() {
        val detail = openDetail(backend, "BN1001")
        pickPhoto(detail, 0)
        assertTrue(photoFile(detail, "110101198001010011").delete())
        detail.findViewById<View>(R.id.tv_start_record_tpsl).performClick()
        assertEquals("请从新拍摄上传投保人 张三 的证件照片", toastText())
        // The start is stopped before any session is opened.
        assertTrue(backend.state.sessions.isEmpty())
    }

    @Test
    fun rightSmsCodeContinuesToRecordingAndTheAgentStaysVerified() {
        val detail = startLocal()
        val (sms, code) = smsDialogWithCode()
        // The countdown shows 60S when the dialog opens.
        assertEquals("60S", sms.findViewById<TextView>(R.id.tv_count_down_tpsl).text.toString())
        type(sms, code)
        val intent = started()!!
        assertEquals(RecordActivity::class.java.name, intent.component!!.className)
        // The session records SMS as how the agent was verified.
        assertEquals("SMS", backend.state.sessions[intent.getStringExtra("session_id")]!!.get("verifiedBy").asString)
        assertFalse(sms.isShowing)

        // A second tap starts recording at once, with no new check.
        detail.findViewById<View>(R.id.tv_start_record_tpsl).performClick()   // again: no second check
        assertEquals(RecordActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun wrongSmsCodeMarksTheBoxesAndKeepsTheCheckOpen() {
        startLocal()
        val (sms, code) = smsDialogWithCode()
        // Every digit is shifted by one, 9 wrapping to 0, so each one is wrong: 123459 becomes
        // 234560.
        type(sms, code.map { if (it == '9') '0' else it + 1 }.joinToString(""))
        assertTrue(AppRule.waitFor { toastText() == "验证码不正确" })
        val boxes = listOf(R.id.tv_code_1_tpsl, R.id.tv_code_2_tpsl, R.id.tv_code_3_tpsl, R.id.tv_code_4_tpsl, R.id.tv_code_5_tpsl, R.id.tv_code_6_tpsl)
        assertTrue(boxes.all { sms.findViewById<View>(it).isSelected })
        assertTrue(sms.isShowing)
        // The session's agentCheckStatus becomes "1".
        assertEquals("1", backend.state.sessions.values.single().get("agentCheckStatus").asString)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun resendAfterTheCountdownSendsANewCodeThatReplacesTheOld() {
        startLocal()
        val (sms, first) = smsDialogWithCode()
        // 61 seconds on the main looper run the countdown past its 60.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))   // the countdown runs out
        val resend = sms.findViewById<View>(R.id.tv_resend_sms_tpsl)
        assertEquals(View.VISIBLE, resend.visibility)
        resend.performClick()
        assertTrue(AppRule.waitFor { backend.state.sms.size == 2 })
        val second = Regex("\\d{6}").find(backend.state.sms.last().get("text").asString)!!.value
        // After a resend the first code is refused.
        type(sms, first)   // (a new code equals the old one once in a million)
        assertTrue(AppRule.waitFor { toastText() == "验证码不正确" })
        assertTrue(second.length == 6)
    }

    @Test
    fun smsCheckWithoutAPhoneShowsTheTip() {
        agentCheck(2, phone = "")
        startLocal()
        dialog<AgentIdentityVerifyDialog>().findViewById<View>(R.id.tv_sms_verify_tpsl).performClick()
        assertEquals("未在系统预留手机号，请补充手机号", AppRule.dialogText(R.id.tv_info_tpsl))
        // No SMS is sent when the agent has no phone.
        assertTrue(backend.state.sms.isEmpty())
    }

    @Test
    fun smsCheckOfARemoteRecordingContinuesToTheMeeting() {
        val detail = openDetail(backend, "BN1001")
        pickPhoto(detail, 0)
        detail.findViewById<View>(R.id.tv_remote_record_tpsl).performClick()
        val (sms, code) = smsDialogWithCode()
        type(sms, code)
        val intent = started()!!
        assertEquals(MeetingActivity::class.java.name, intent.component!!.className)
        val room = backend.state.rooms.values.single()
        // The room's session records SMS verification.
        assertEquals("SMS", backend.state.sessions[room.get("sessionId").asString]!!.get("verifiedBy").asString)
    }

    @Test
    fun remoteRecordingMakesARoomAndOpensTheMeetingWithIt() {
        agentCheck(0)
        val detail = openDetail(backend, "BN1001")
        pickPhoto(detail, 0)
        detail.findViewById<View>(R.id.tv_remote_record_tpsl).performClick()
        val intent = started()!!
        assertEquals(MeetingActivity::class.java.name, intent.component!!.className)
        val room = backend.state.rooms.values.single()
        assertEquals(room.get("roomId").asInt, intent.getIntExtra("roomId", 0))
        assertEquals("BN1001", room.get("busiNums").asString)
        assertEquals("A0001", intent.getStringExtra("userId"))
        // The intent carries the room's ID, a maximum of 4 users and customer_slide set to true.
        assertEquals(4, intent.getIntExtra("room_max_user_num", 0))
        assertTrue(intent.getBooleanExtra("customer_slide", false))
        assertEquals(arrayListOf("BN1001"), intent.getStringArrayListExtra("policy_num_list"))
    }

    /**
     * The face check from the detail: FaceVerifyActivity → its guide → FaceVerifyRecordActivity records on the host's
     * front camera ([clip] = what the recorder writes) → upload dialog → face/verify. Returns the face screen.
     */
    private fun faceCheck(clip: ByteArray): FaceVerifyActivity {
        startLocal()
        dialog<AgentIdentityVerifyDialog>().findViewById<View>(R.id.tv_face_verify_tpsl).performClick()
        val faceIntent = started()!!
        assertEquals(FaceVerifyActivity::class.java.name, faceIntent.component!!.className)
        assertTrue(faceIntent.getBooleanExtra("local_record", false))
        // Started activities are not launched by Robolectric, so the face screen is built from the
        // captured intent.
        val face = Robolectric.buildActivity(FaceVerifyActivity::class.java, faceIntent).setup().get()
        face.findViewById<View>(R.id.tv_start_face_verify_tpsl).performClick()
        val recordIntent = started()!!
        assertEquals("王小明", recordIntent.getStringExtra("agent_name"))

        // The host: a back and a front camera, 480p video.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The cameras and the 480p profile are registered before the recorder is built, so it
        // finds a front camera.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
            ShadowCamcorderProfile.createProfile(3, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1))
        val recorder = Robolectric.buildActivity(FaceVerifyRecordActivity::class.java, recordIntent).setup().get()
        val texture = recorder.findViewById<TextureView>(R.id.tv_record_tpsl)
        // The surface callback is invoked by hand at 720 by 480, the size of the profile.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 480)
        recorder.findViewById<View>(R.id.iv_record_status_tpsl).performClick()
        // The newest file by name in faceVerify is overwritten with the clip.
        val clipFile = File(recorder.getExternalFilesDir("")!!.path + "/faceVerify").listFiles()!!.maxByOrNull { it.name }!!
        clipFile.writeBytes(clip)   // what the camera and microphone give
        // After 3100 on the main looper the recorder must have finished; the latest toast, if any,
        // serves as the failure message.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100))
        assertTrue(toastText() ?: "", recorder.isFinishing)
        // The recorder's result is handed back to the face screen.
        shadowOf(face).receiveResult(recordIntent, shadowOf(recorder).resultCode, shadowOf(recorder).resultIntent)

        // Confirming the upload dialog sends the clip for face verification.
        dialog<VideoUploadDialog>().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        return face
    }

    @Test
    fun faceClipOfTheAgentPassesAndContinuesToRecording() {
        agentCheck(1)
        // 4096 bytes counting 0 to 255 over and over stand in for a real clip.
        val face = faceCheck(ByteArray(4096) { it.toByte() })
        val intent = started()!!
        assertEquals(RecordActivity::class.java.name, intent.component!!.className)
        assertEquals("FACE", backend.state.sessions[intent.getStringExtra("session_id")]!!.get("verifiedBy").asString)
        assertTrue(face.isFinishing)
    }

    @Test
    fun emptyFaceClipFailsAndOffersSms() {
        val face = faceCheck(ByteArray(0))   // checkType 3 with a phone: SMS is the way out
        // The SMS fallback button appears and the face screen stays open.
        assertTrue(AppRule.waitFor { face.findViewById<View>(R.id.tv_send_sms_tpsl)?.visibility == View.VISIBLE })
        assertFalse(face.isFinishing)
        assertEquals("1", backend.state.sessions.values.single().get("agentCheckStatus").asString)
    }

    @Test
    fun anApplicantOver60CheckedByFaceGetsTheMediumSpeechSpeed() {
        agentCheck(1)
        backend.state.policy("BN1001")!!.run {
            getAsJsonObject("appnt").addProperty("birthday", "1950-01-01")
            // The configs are replaced, turning voice broadcast on and the watermark's location
            // off.
            add("configs", com.google.gson.JsonParser.parseString("""{"VoiceBroadcast": {"on": true}, "WATERMARK": {"location": {"on": false}}}"""))
        }
        faceCheck(ByteArray(4096) { it.toByte() })
        val controller = Robolectric.buildActivity(RecordActivity::class.java, started()!!).setup()
        val record = controller.get()
        // 500 on the main looper let the hint page settle before next is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        record.findViewById<View>(R.id.tv_next_step_tpsl).performClick()   // past the hint to the options page
        assertTrue(AppRule.waitFor { record.findViewById<View>(R.id.ll_pre_record_tpsl).isShown })
        // For an applicant born in 1950 the medium speed is preselected.
        assertTrue(record.findViewById<View>(R.id.ll_medium_speed_tpsl).isSelected)
        // The controller is run through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy()
    }
}
