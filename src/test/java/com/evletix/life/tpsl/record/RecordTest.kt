/*
 * Exercises RecordActivity from the pre-record check through the read-aloud steps, the review,
 * finishing, trial runs, interruptions and the location watermark. Each test builds the activity
 * with the base helpers (record, startTapped, recording) or atReview. It then drives the activity
 * with clicks, system broadcasts and main-looper idling, and checks views, toasts, dialogs,
 * started intents, files under record_test and the fake backend's state. idle moves the main
 * looper's clock for timed behaviour, while AppRule.waitFor polls for conditions that depend on
 * other threads. Started activities are only recorded, so tests pop their intents from the shadow
 * application.
 */
package com.evletix.life.tpsl.record

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import backend.RecordRoutes
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.service.model.QRCode
import com.evletix.life.tpsl_sdk.utils.Configs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The double recording — pre-record check, steps, AI checks, documents, finishing. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = [ShadowNv21Jpeg::class])   // one sandbox for all record tests: the native AI library loads once per JVM
class RecordTest : RecordTestBase() {

    @Test
    fun preRecordCheckWaitsForTheCustomersRemoteIdentityCheck() {
        // A QR code and a session make the pre-record check also wait for the customer's remote
        // identity check on session S-WAIT.
        val activity = record(qr = QRCode("QV1", "https://records.example/verify?session=S-WAIT"), session = "S-WAIT").get()
        idle(500)
        // All device checks pass, so only the remote check holds the next button back.
        assertEquals(emptyList<String>(), activity.failedChecks())
        assertFalse(activity.visible(R.id.tv_next_step_tpsl))
        idle(10000)   // first poll: the customer has not verified yet
        // A condition that is never true just waits the full 2 s, so the first poll's reply can
        // land before the assertion.
        AppRule.waitFor(2000) { false }
        assertFalse(activity.visible(R.id.tv_next_step_tpsl))
        // The next poll reads the session with status "2" and lets the agent go on.
        backend.state.sessions["S-WAIT"]!!.addProperty("appntInsuredCheckStatus", "2")
        assertTrue(AppRule.waitFor(8000) { activity.visible(R.id.tv_next_step_tpsl) })
        assertTrue(activity.visible(R.id.ll_verify_success_tpsl))
    }

    @Test
    fun preRecordCheckFollowsBatteryVolumeAndHeadsetBroadcasts() {
        // With a 15% battery the battery check alone fails.
        goodDevice(battery = 15)
        val activity = record().get()
        idle(500)
        assertEquals(listOf("battery"), activity.failedChecks())
        assertFalse(activity.visible(R.id.tv_next_step_tpsl))
        // At 20% the check passes once ACTION_BATTERY_CHANGED is sent, so the limit lies between
        // 15 and 20.
        goodDevice(battery = 20)
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        idle(100)
        assertTrue(activity.visible(R.id.tv_next_step_tpsl))
        // A headset plugged in (state 1) fails the earphone check and hides next again.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        idle(100)
        assertEquals(listOf("earphone"), activity.failedChecks())
        assertFalse(activity.visible(R.id.tv_next_step_tpsl))
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // goodDevice set the volume to its maximum; halving it, after unplugging, leaves volume as
        // the only failed check.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        idle(100)
        assertEquals(listOf("volume"), activity.failedChecks())
    }

    @Test
    fun startVerifiesLoadsTheScriptAndAsksForScreenCapture() {
        val activity = startTapped()
        val capture = captureRequest(activity)
        // 256 is the request code captureRequest looks for.
        assertEquals(256, capture.requestCode)
        // The start call registered exactly one recording with the backend.
        assertEquals(1, RecordRoutes.state(backend).recordings.size)
        assertFalse(activity.visible(R.id.ll_pre_record_tpsl))
    }

    @Test
    fun startRefusedForAFinishedPolicyShowsTheReasonAndAllowsAnotherTry() {
        // BN1006 is a policy the backend refuses to record. The toast gives the reason, the start
        // button stays usable and no recording is created.
        val activity = startTapped(listOf("BN1006"))
        assertTrue(AppRule.waitFor { ShadowToast.getTextOfLatestToast() == "保单当前状态不可录制" })
        assertTrue(activity.findViewById<View>(R.id.tv_start_record_tpsl).isClickable)
        assertTrue(RecordRoutes.state(backend).recordings.isEmpty())
    }

    @Test
    fun stepsAreReadAloudThenTheNextTapMovesOnToTheReview() {
        val activity = recording(listOf("BN1002"))
        // The title shows the step name and its index out of the step count.
        assertEquals("开场介绍 (1/2)", activity.text(R.id.tv_speech_title_tpsl))
        assertTrue(activity.text(R.id.tv_speech_content_tpsl).startsWith("您好，现在开始双录。"))
        idle(300)
        // After 300 ms the step is still being read aloud, so next is hidden.
        assertFalse(activity.visible(R.id.tv_next_step_tpsl))   // still reading aloud
        assertTrue(AppRule.waitFor(15000) { activity.visible(R.id.tv_next_step_tpsl) })
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.text(R.id.tv_speech_title_tpsl) == "结束语 (2/2)" })
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_preview_result_tpsl) })
    }

    @Test
    fun finishingReportsCompletionAndOpensTheUpload() {
        val activity = recording(listOf("BN1002"))
        assertTrue(AppRule.waitFor(15000) { activity.visible(R.id.tv_next_step_tpsl) })
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.text(R.id.tv_speech_title_tpsl) == "结束语 (2/2)" })
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_preview_result_tpsl) })
        activity.findViewById<View>(R.id.ll_preview_result_tpsl).findViewById<View>(R.id.tv_stop_recording_tpsl).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        var upload: Intent? = null
        // Started intents are popped until the UploadActivity one turns up.
        assertTrue(AppRule.waitFor(10000) { upload = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className?.endsWith("UploadActivity") == true }; upload != null })
        val contNo = upload!!.getStringExtra("contNo")
        // Finishing reports the policy as "K" with the same contract number the upload screen
        // receives.
        assertEquals("K", backend.state.policy("BN1002")!!.get("recordStatus").asString)
        assertEquals(contNo, backend.state.policy("BN1002")!!.get("contNo").asString)
        assertEquals("BN1002", upload!!.getStringExtra("policy_num_list"))
        // The review result is kept in the preview_result preferences under that contract number.
        assertTrue(app.getSharedPreferences("preview_result", 0).getString(contNo, null)!!.contains(contNo!!))
        assertTrue(activity.isFinishing)
        // This device has no H.264 encoder, so the recording logged an error: its log goes to the server.
        assertTrue(AppRule.waitFor(10000) { RecordRoutes.state(backend).logs.isNotEmpty() })
        // Exactly one log upload is expected, tagged with the policy number.
        val log = RecordRoutes.state(backend).logs.single()
        assertEquals("BN1002", log.get("applyCodes").asString)
        assertTrue(log.get("text").asString.contains("投保单号: [BN1002]"))
    }

    /** Walked through BN1002's two plain steps to the review list. */
    private fun atReview(): RecordActivity {
        val activity = recording(listOf("BN1002"))
        // Each of the two steps must finish reading before next can be tapped.
        repeat(2) {
            assertTrue(AppRule.waitFor(15000) { activity.visible(R.id.tv_next_step_tpsl) })
            activity.click(R.id.tv_next_step_tpsl)
        }
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_preview_result_tpsl) })
        return activity
    }

    @Test
    fun aStartRetriedAfterSpeechFailedToStartListsEachStepOnceInTheReview() {
        // The real appid is kept so it can be restored before the second attempt.
        val appid = Configs.speechAppid
        Configs.speechAppid = ""   // not registered with the speech service: the synthesizer fails to start
        val activity = startTapped(listOf("BN1002"))
        assertTrue(AppRule.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("初始化失败") == true })
        // After the failed start the start button is clickable again.
        assertTrue(activity.findViewById<View>(R.id.tv_start_record_tpsl).isClickable)
        Configs.speechAppid = appid
        activity.click(R.id.tv_start_record_tpsl)
        // Passing the same activity makes recording() only grant the capture and wait for step 1.
        recording(listOf("BN1002"), activity = activity)
        repeat(2) {
            assertTrue(AppRule.waitFor(15000) { activity.visible(R.id.tv_next_step_tpsl) })
            activity.click(R.id.tv_next_step_tpsl)
        }
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_preview_result_tpsl) })
        val review = activity.findViewById<View>(R.id.ll_preview_result_tpsl)
        // The review counts two items, so the failed first start left no duplicate steps.
        assertEquals("全选(2项)", review.findViewById<android.widget.TextView>(R.id.tv_total_num_tpsl).text.toString())
    }

    @Test
    fun reviewReRecordsOnlyTheChosenStep() {
        val activity = atReview()
        val review = activity.findViewById<android.view.ViewGroup>(R.id.ll_preview_result_tpsl)
        val rows = review.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_tpsl)
        // Measuring and laying out the list makes the RecyclerView create its view holders, which
        // the test needs in order to click a row.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        // Position 1 is the second step.
        assertTrue(rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick())   // "结束语"
        assertEquals("开始整改(1项)", review.findViewById<android.widget.TextView>(R.id.tv_confirm_tpsl).text.toString())
        assertTrue(review.findViewById<View>(R.id.tv_confirm_tpsl).performClick())
        // Only the chosen step is recorded again, so it is numbered 1 of 1.
        assertTrue(AppRule.waitFor { activity.text(R.id.tv_speech_title_tpsl) == "结束语 (1/1)" })
    }

    @Test
    fun trialRecordingReportsTheTrialRunDeletesItAndGoesBackToTrial() {
        // With from set to "trial" a trial hint comes before the pre-record check, so next is
        // tapped twice.
        val activity = record(listOf("TR0001"), from = "trial").get()
        idle(300)
        activity.click(R.id.tv_next_step_tpsl)   // past the trial hint to the pre-record check
        idle(500)
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_pre_record_tpsl) })
        activity.click(R.id.tv_start_record_tpsl)
        // The capture grant is sent by hand here rather than through recording().
        shadowOf(activity).receiveResult(captureRequest(activity).intent, android.app.Activity.RESULT_OK, Intent())
        assertTrue(AppRule.waitFor(15000) { activity.text(R.id.tv_speech_title_tpsl) == "试录环节 (1/1)" && activity.visible(R.id.tv_next_step_tpsl) })
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_preview_result_tpsl) })
        activity.findViewById<View>(R.id.ll_preview_result_tpsl).findViewById<View>(R.id.tv_stop_recording_tpsl).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        var next: Intent? = null
        assertTrue(AppRule.waitFor(10000) { next = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className?.endsWith("TrialActivity") == true }; next != null })
        // One trial run is reported, naming the policy and the logged-in agent.
        val run = RecordRoutes.state(backend).trialRuns.single()
        assertEquals("TR0001", run.get("busiNums").asString)
        assertEquals("A0001", run.get("agentCode").asString)
        assertFalse(java.io.File(app.getExternalFilesDir(null), "record_test").exists())   // a practice run is not kept
        // The policy's status is set to "T".
        assertEquals("T", backend.state.policy("TR0001")!!.get("recordStatus").asString)
    }

    @Test
    fun closingAsksFirstThenDeletesTheVideoAndLeaves() {
        val activity = record(listOf("BN1002")).get()
        // A partial video is placed in record_test, the dir_path that record() passes.
        val video = java.io.File(app.getExternalFilesDir("record_test"), "video.mp4").apply { writeText("partial") }
        activity.click(R.id.iv_close_tpsl)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertEquals("退出将不保存已录内容，是否退出录制?", dialog.findViewById<android.widget.TextView>(R.id.tv_info_tpsl).text.toString())
        // Cancelling keeps both the activity and the file.
        dialog.findViewById<View>(R.id.tv_cancel_tpsl).performClick()
        assertFalse(activity.isFinishing)
        assertTrue(video.exists())
        activity.click(R.id.iv_close_tpsl)
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertFalse(video.exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun comingBackToAnInterruptedRecordingOnlyLetsTheAgentLeaveWithoutTheVideo() {
        val activity = recording(listOf("BN1002"))
        val video = java.io.File(app.getExternalFilesDir("record_test"), "video.mp4").apply { writeText("partial") }
        // controllers.last() is this test's activity. Cycling its lifecycle acts as leaving the
        // app and coming back mid-recording.
        controllers.last().pause().stop().restart().start().resume()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("录制被中断，请重新录制", dialog.findViewById<android.widget.TextView>(R.id.tv_warning_tpsl).text.toString())
        // The dialog cannot be dismissed, so confirming, which deletes the video and leaves, is
        // the only way out.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertFalse(video.exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aVideoFileThatStopsGrowingEndsTheRecordingWithTheExceptionDialog() {
        val activity = recording(listOf("BN1002"))
        val video = java.io.File(app.getExternalFilesDir("record_test"), "video.mp4")
        // Each round moves the main looper on 10 s and then sleeps 200 ms of real time, so
        // background threads can act between rounds.
        repeat(3) { idle(10_000); Thread.sleep(200) }   // no H.264 encoder here: the file stays as the muxer made it
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("视频录制异常，请重新录制", dialog.findViewById<android.widget.TextView>(R.id.tv_warning_tpsl).text.toString())
        dialog.findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        assertFalse(video.exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun locationWatermarkNamesTheCityAndAsksAgainWithoutAFix() {
        // location = true turns on the location watermark in watermark_config.
        val activity = record(listOf("BN1002"), location = true).get()
        idle(500)
        // No GPS fix has been given yet, so tapping next shows the no-location dialog.
        activity.click(R.id.tv_next_step_tpsl)
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertEquals("无位置信息，请再次尝试或者更换地点", dialog.findViewById<android.widget.TextView>(R.id.tv_info_tpsl).text.toString())
        // The fix is given before the retry is confirmed, so the retry finds a location.
        gpsFixInShanghai()
        dialog.findViewById<View>(R.id.tv_confirm_tpsl).performClick()   // 再次尝试
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_pre_record_tpsl) })
        assertEquals("上海市", activity.text(R.id.tv_location_tpsl))
    }

    @Test
    fun reRecordingOnSiteFromTheUploadKeepsTheApplicant() {
        // The backend agent's identity check type is changed before the recording starts.
        backend.state.agentByCode("A0001")!!.getAsJsonObject("identityCheck").addProperty("checkType", 0)
        val activity = atReview()
        activity.findViewById<View>(R.id.ll_preview_result_tpsl).findViewById<View>(R.id.tv_stop_recording_tpsl).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm_tpsl).performClick()
        var next: Intent? = null
        assertTrue(AppRule.waitFor(10000) { next = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className?.endsWith("UploadActivity") == true }; next != null })
        val upload = com.evletix.life.tpsl.Screens.start(next!!)
        assertTrue(com.evletix.life.tpsl.Screens.policyDetailsLoaded(upload))
        upload.findViewById<View>(R.id.tv_re_record_tpsl).performClick()
        // The top option of the dialog re-records on site and starts a new RecordActivity.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_top_tpsl).performClick()   // 现场重录
        assertTrue(AppRule.waitFor(10000) { next = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == RecordActivity::class.java.name }; next != null })
        // The new intent carries the applicant name and gender that record() put on the first one.
        assertEquals("张三", next!!.getStringExtra("applicant_name"))
        assertEquals(1, next!!.getIntExtra("applicant_gender", 0))
    }
}
