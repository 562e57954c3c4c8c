/*
 * Robolectric tests drive the upload screen end to end against a local RecordsBackend. Each test
 * gets reset singletons, a started backend and a logged-in agent. recording() writes a video
 * folder and saves its result in shared preferences under contNo, and fromRecord or fromPending
 * opens the screen with the intent extras each entry point sends. The tests tap views, answer
 * dialogs and poll with AppRule.waitFor. They then check the policy status on the backend and what
 * the storage signed, committed or stored. cos.hold and cos.release stop and restart the storage,
 * so pause, failure, cancel and reattach can be caught mid-upload.
 */
package com.evletix.life.tpsl.upload

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.RecordsBackend
import backend.UploadRoutes
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl.Screens
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.dialog.AgentIdentityVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.service.model.RecordResult
import com.evletix.life.tpsl_sdk.service.model.UploadPicture
import com.evletix.life.tpsl_sdk.service.model.UploadVideo
import com.evletix.life.tpsl_sdk.upload.service.UploadManager
import com.evletix.life.tpsl_sdk.utils.Configs
import com.google.gson.Gson
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * UploadActivity with a recording folder as RecordActivity leaves it (video.mp4, thumbnail, the RecordResult
 * in "preview_result" and the folder in "file_path" under the contNo), for the seed's policy BN1004 / C1004 in state K,
 * against the replacement backend and its COS storage.
 */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private lateinit var backend: RecordsBackend
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Computed on each access from the current backend, so it always follows the one setUp
     * started.
     */
    private val cos get() = UploadRoutes.cos(backend)
    private val contNo = "C1004"

    @Before
    fun setUp() {
        // Reset comes first, ahead of the backend start and the login, so both land on fresh
        // shared state.
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("demo-123")
    }

    @After
    fun tearDown() {
        // Released first so that an upload a test left held by cos.hold can run on while its task
        // is cancelled.
        cos.release()
        // Cancelling and removing the task for contNo keeps a held or running upload from reaching
        // the next test, which uses the same contNo.
        UploadManager.instance.cancel(contNo)
        UploadManager.instance.remove(contNo)
        backend.close()
    }

    /**
     * One ScreenShoot step from second start to end. Its duration is end - start (12..20 gives 8),
     * and both later fields are start + 2. As opensWithStepsAndResults shows, check "S" displays
     * as passed, "L" as failed with desc as the reason, and null as awaiting manual review.
     */
    private fun step(id: String, name: String, check: String?, desc: String?, start: Int, end: Int) =
        UploadPicture(null, name, null, id, "ScreenShoot", end - start, check, desc, start, end, start + 2, start + 2)

    /** A recording folder and its saved result, as RecordActivity.recordFinishNotifySucc leaves them
     * (screenshots aside). */
    private fun recording(videoBytes: Int = 3 * 1024 * 1024 + 1000, durationMs: String = "60000", docSteps: Boolean = false): File {
        // Each call makes a new folder named by nanoTime, so the several recordings in
        // videoCheckShowsTheFailureCodeOrPasses don't overwrite each other.
        val dir = File(app.getExternalFilesDir(""), "rec${System.nanoTime()}").apply { mkdirs() }
        // Bytes from a seeded Random are the same on every run. The default size is 3 MiB plus
        // 1000 bytes (3146728); the rejection test uses 2 MiB instead.
        val video = File(dir, "video.mp4").apply { writeBytes(kotlin.random.Random(7).nextBytes(videoBytes)) }
        // No thumbnail.jpg: Robolectric's ImageDecoder cannot open file URIs (ImageView.setImageURI), so the screen takes
        // its own frame from the video instead.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.path), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs)
        // Each group holds one step, starting at 0, 12 and 22 s. The replay test seeks to the
        // second step's 12 s, and the last step's end at 30 s is what the video check compares
        // with the track length.
        val steps = arrayListOf(
            arrayListOf(step("P1", "客户身份确认", "S", "通过", 0, 10)),
            arrayListOf(step("P2", "风险提示", "L", "未识别到人脸", 12, 20)),
            arrayListOf(step("P3", "投保确认", null, null, 22, 30))
        )
        // Marks each group's single step as needing a document signature, the case the video check
        // passes without counting faces.
        if (docSteps) steps.forEach { it[0].docSignNeed = true }
        val result = RecordResult(Configs.source, contNo, Configs.comCode, "", "2026-11-25 14:00:00",
            UploadVideo(contNo, "2026-11-26 10:00:00", 60, "video", "mp4", "D", ""), arrayListOf(), null, steps,
            "${app.getExternalFilesDir("")}/$contNo.zip", "4.2.0", "", "Android", null, null, null, null, false, false)
        // commit() writes synchronously, so both entries are stored before the screen is started
        // and reads them.
        app.getSharedPreferences("file_path", 0).edit().putString(contNo, dir.path).commit()
        app.getSharedPreferences("preview_result", 0).edit().putString(contNo, Gson().toJson(result)).commit()
        return dir
    }

    /** UploadActivity as RecordActivity opens it after recordCompletion. */
    private fun fromRecord(dir: File, checkVideo: Boolean = false): Activity = Screens.start(
        Intent().setClassName(app, "com.evletix.life.tpsl_sdk.upload.UploadActivity")
            .putExtra("policy_num_list", "BN1004").putExtra("contNo", contNo).putExtra("record_time", "2026-11-26 10:00:00")
            .putExtra("scan_date_time", "2026-11-25 14:00:00").putExtra("dir_path", dir.path).putExtra("from", "record")
            .putExtra("record_type", "NB").putExtra("check_video", checkVideo).putExtra("check_video_face_num", 1)
    )

    /** UploadActivity as the pending list opens it for a policy in state J/K. */
    private fun fromPending(status: String): Activity = Screens.start(
        Intent().setClassName(app, "com.evletix.life.tpsl_sdk.upload.UploadActivity")
            .putExtra("policy_num_list", "BN1004").putExtra("contNo", contNo).putExtra("record_time", "2026-11-26 10:00:00")
            .putExtra("status", status).putExtra("device_id", Configs.deviceId).putExtra("from", "pending")
            .putExtra("record_type", "NB").putExtra("applicant_name", "王五").putExtra("applicant_gender", 1).putExtra("face_from", "pending")
    )

    /** Lays the screen out again (the list's rows are bound in a layout pass). */
    private fun Activity.laidOut(): Activity = apply {
        // An exact 1080 x 1920 size gives the list real height, so positions 1..3 get view holders
        // that findViewHolderForAdapterPosition can return.
        window.decorView.run {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
    }

    /**
     * Only a dialog that is still showing counts. A dismissed latest dialog, or one without the
     * view, gives null, which lets tests wait for a dialog or show that none is open.
     */
    private fun dialogText(id: Int): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(id)?.text?.toString()

    /**
     * Unlike dialogText, this does not check that the dialog is showing, and it throws when there
     * is no dialog or no view with that id.
     */
    private fun clickInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /**
     * The backend's status for policy BN1004. The tests see K before an upload, J after an
     * interrupted or failed one, B after the commit and W after a re-record; !! fails if the
     * policy is absent.
     */
    private fun status() = backend.state.policy("BN1004")!!.get("recordStatus").asString

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps upload and confirms the dialog. */
    private fun startUpload(activity: Activity) {
        activity.findViewById<View>(R.id.tv_start_upload_tpsl).performClick()
        // The confirmation appears only after the tap has been handled, so the test waits for its
        // warning text before confirming.
        assertTrue(AppRule.waitFor { dialogText(R.id.tv_warning_tpsl) != null })
        clickInDialog(R.id.tv_confirm_tpsl)
    }

    /**
     * The first stored object whose key has contNo as a path segment, or null while nothing is
     * stored; tests use null to show that no upload completed.
     */
    private fun storedZip(): ByteArray? = cos.objects.entries.firstOrNull { it.key.contains("/$contNo/") }?.value

    /**
     * Steps through the entries until the name matches, then reads that entry's bytes; null when
     * the zip has no such entry.
     */
    private fun zipEntry(zip: ByteArray, name: String): ByteArray? = ZipInputStream(zip.inputStream()).use { z ->
        generateSequence { z.nextEntry }.firstOrNull { it.name == name }?.let { z.readBytes() }
    }

    @Test
    fun opensWithStepsAndResults() {
        // laidOut is needed here because the rows' views are read below.
        val activity = fromRecord(recording()).laidOut()
        val list = activity.findViewById<RecyclerView>(R.id.rv_tpsl)
        assertEquals(5, list.adapter!!.itemCount)   // header + 3 steps + footer
        // Only P2 has check "L", so exactly one point fails.
        assertEquals("1项不通过", activity.text(R.id.tv_fail_hint_tpsl))
        // Adapter positions 1..3 are the three steps, after the header at position 0.
        val rows = (1..3).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("已通过", "不通过", "待人工审核"), rows.map { it.findViewById<TextView>(R.id.tv_pass_tpsl).text.toString() })
        assertEquals("原因: 未识别到人脸", rows[1].findViewById<TextView>(R.id.tv_fail_reason_tpsl).text.toString())
        assertTrue(activity.findViewById<View>(R.id.tv_start_upload_tpsl).isEnabled)
    }

    @Test
    fun replaysTheVideoFromAStep() {
        val dir = recording()
        val activity = fromRecord(dir).laidOut()
        // Position 2 is step P2, which starts at 12 s.
        val row = activity.findViewById<RecyclerView>(R.id.rv_tpsl).findViewHolderForAdapterPosition(2)!!.itemView
        row.findViewById<View>(R.id.rl_replay_tpsl).performClick()
        val player = activity.findViewById<JzvdStd>(R.id.video_view_tpsl)
        // 12 s becomes a seek of 12000 ms when the player starts.
        assertEquals(12000L, player.seekToInAdvance)
        assertEquals(File(dir, "video.mp4").absolutePath, player.jzDataSource.currentUrl.toString())
        // Any state other than idle or normal shows that playback was started.
        assertTrue(player.state != Jzvd.STATE_IDLE && player.state != Jzvd.STATE_NORMAL)
    }

    @Test
    fun uploadsZipsToCosAndCommits() {
        val dir = recording()
        val video = File(dir, "video.mp4").readBytes()
        val activity = fromRecord(dir)
        startUpload(activity)
        val progress = mutableSetOf<String>()
        // The progress text is sampled on every poll until the activity finishes, within 30 s, so
        // intermediate percentages are caught.
        assertTrue(AppRule.waitFor(30000) { progress += activity.text(R.id.tv_upload_progress_tpsl); activity.isFinishing })
        // At least one sample lies from 1% to 99%. The regex takes a digit 1-9 and an optional
        // second digit, so "0%" and "100%" don't match.
        assertTrue(progress.any { it.matches(Regex("上传中\\(([1-9]\\d?)%\\)")) })
        assertEquals("B", status())
        val commitment = cos.commitments[contNo]!!
        val sign = cos.signs[contNo]!!
        // The commit must carry the same serial number and zip path that the storage signed for
        // contNo.
        assertEquals(sign.serialNum, commitment.get("serialNum").asString)
        assertEquals(sign.path, commitment.get("zipUrl").asString)
        // One entry per step, matching the three steps recording() builds.
        assertEquals(3, commitment.getAsJsonArray("videoSteps").size())
        // The stored zip holds the recorded video byte for byte.
        assertArrayEquals(video, zipEntry(storedZip()!!, "video.mp4"))
        assertTrue(AppRule.waitFor { !dir.exists() })   // the recording is deleted after the commit
    }

    @Test
    fun uploadConfirmationTellsAboutFailedPoints() {
        val activity = fromRecord(recording())
        activity.findViewById<View>(R.id.tv_start_upload_tpsl).performClick()
        assertTrue(AppRule.waitFor { dialogText(R.id.tv_warning_tpsl) != null })
        assertEquals("该视频上传可能质检不通过", dialogText(R.id.tv_warning_tpsl))
        clickInDialog(R.id.tv_cancel_tpsl)
        // A condition that never holds makes waitFor simply let 500 ms pass, so a wrongly sent
        // request would have time to show.
        AppRule.waitFor(500) { false }
        assertEquals("K", status())   // nothing was sent
        // No upload was signed with the storage for any contNo.
        assertTrue(cos.signs.isEmpty())
    }

    @Test
    fun tooSmallOrShortVideoIsNotUploaded() {
        // Two cases, each rejected with the same toast before any confirmation: 2 MiB with 60 s,
        // and 3 MiB with 10 s.
        for ((bytes, duration) in listOf(2 * 1024 * 1024 to "60000", 3 * 1024 * 1024 to "10000")) {
            // Cleared each round so that the previous iteration's toast cannot satisfy the check.
            ShadowToast.reset()
            val activity = fromRecord(recording(bytes, duration))
            activity.findViewById<View>(R.id.tv_start_upload_tpsl).performClick()
            assertTrue(AppRule.waitFor { ShadowToast.showedToast("视频文件异常") })
            assertNull(dialogText(R.id.tv_warning_tpsl))
        }
    }

    @Test
    fun failedUploadShowsTheErrorAndCanBeRetried() {
        val activity = fromRecord(recording())
        // Holds the storage so that the upload stops where cos.holding becomes true.
        cos.hold(2)
        startUpload(activity)
        assertTrue(AppRule.waitFor(20000) { cos.holding })
        cos.uploads.clear()   // the storage drops the multipart upload meanwhile
        cos.release()
        // The failure surfaces as a dialog with the retry text, and the backend status is left at
        // J.
        assertTrue(AppRule.waitFor(20000) { dialogText(R.id.tv_warning_tpsl) == "上传失败，请重试" })
        assertEquals("J", status())
        assertTrue(activity.findViewById<View>(R.id.tv_start_upload_tpsl).isEnabled)
        // Dismisses the failure dialog, then runs the whole upload again from the same screen,
        // which now reaches B.
        clickInDialog(R.id.tv_confirm_tpsl)
        startUpload(activity)
        assertTrue(AppRule.waitFor(30000) { activity.isFinishing })
        assertEquals("B", status())
    }

    @Test
    fun pausesAndResumesAnUpload() {
        val activity = fromRecord(recording())
        cos.hold(2)
        startUpload(activity)
        // Waits until the held upload has shown some progress, so the pause happens mid-upload
        // rather than at 0%.
        assertTrue(AppRule.waitFor(20000) { cos.holding && activity.text(R.id.tv_upload_progress_tpsl) != "上传中(0%)" })
        activity.findViewById<View>(R.id.rl_progress_tpsl).performClick()
        assertTrue(activity.text(R.id.tv_upload_progress_tpsl).startsWith("已暂停("))
        cos.release()
        // With the storage released, one second passes while paused; nothing may be stored, and
        // the screen stays open.
        AppRule.waitFor(1000) { false }
        assertNull(storedZip())
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.rl_progress_tpsl).performClick()
        assertTrue(activity.text(R.id.tv_upload_progress_tpsl).startsWith("上传中("))
        assertTrue(AppRule.waitFor(30000) { activity.isFinishing })
        assertEquals("B", status())
        assertNotNull(storedZip())
    }

    @Test
    fun backWhileUploadingCancelsIt() {
        val activity = fromRecord(recording())
        cos.hold(2)
        startUpload(activity)
        // Waits until a multipart upload exists on the storage, so the cancel below has something
        // to abort.
        assertTrue(AppRule.waitFor(20000) { cos.holding && cos.uploads.isNotEmpty() })
        AppRule.waitFor(300) { false }
        activity.onBackPressed()
        assertEquals("视频上传中，确认终止上传并关闭页面吗？", dialogText(R.id.tv_info_tpsl))
        clickInDialog(R.id.tv_confirm_tpsl)
        // Confirming the stop leaves for the main tab screen.
        assertEquals(MainTabActivity::class.java.name, AppRule.nextStarted())
        assertTrue(AppRule.waitFor { cos.uploads.isEmpty() })   // aborted on the storage
        // After the cancel, UploadManager no longer holds a task for contNo.
        assertNull(UploadManager.instance.getUploadTask(contNo))
        assertNull(storedZip())
    }

    @Test
    fun reopeningAnUploadInStateJReattaches() {
        // Built with a controller instead of Screens.start, so its lifecycle can be taken to
        // destroy below while the upload is held.
        val controller = org.robolectric.Robolectric.buildActivity(
            Class.forName("com.evletix.life.tpsl_sdk.upload.UploadActivity").asSubclass(Activity::class.java),
            Intent().putExtra("policy_num_list", "BN1004").putExtra("contNo", contNo).putExtra("record_time", "2026-11-26 10:00:00")
                .putExtra("dir_path", recording().path).putExtra("from", "record").putExtra("record_type", "NB")
        ).setup()
        cos.hold(2)
        startUpload(controller.get())
        assertTrue(AppRule.waitFor(20000) { cos.holding })
        // The screen is destroyed mid-upload. Status stays J, and the task goes on, which the
        // reopened screen finds.
        controller.pause().stop().destroy()
        assertEquals("J", status())
        val again = fromPending("J")
        // The reopened screen shows the running progress instead of the bottom buttons.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.rl_progress_tpsl).visibility)
        assertEquals(View.GONE, again.findViewById<View>(R.id.ll_bottom_tpsl).visibility)
        cos.release()
        assertTrue(AppRule.waitFor(30000) { again.isFinishing })
        assertEquals("B", status())
    }

    @Test
    fun stateJWithoutARunningTaskOffersTheUploadAgain() {
        recording()
        backend.state.policy("BN1004")!!.addProperty("recordStatus", "J")   // an upload began before the app restarted
        val activity = fromPending("J")
        // With no task for contNo, the bottom buttons show instead of progress.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_bottom_tpsl).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rl_progress_tpsl).visibility)
        startUpload(activity)
        assertTrue(AppRule.waitFor(30000) { activity.isFinishing })
        assertEquals("B", status())
    }

    @Test
    fun missingVideoOffersReRecordWhichResetsThePolicy() {
        // With no saved result or folder for contNo, the screen finds no video.
        app.getSharedPreferences("preview_result", 0).edit().remove(contNo).commit()
        app.getSharedPreferences("file_path", 0).edit().remove(contNo).commit()
        fromPending("K")
        assertEquals("未发现录制的视频", dialogText(R.id.tv_warning_tpsl))
        clickInDialog(R.id.tv_confirm_tpsl)
        assertTrue(AppRule.waitFor { AppRule.nextStarted() == MainTabActivity::class.java.name })
        // Re-recording sets the policy back to W and removes its contNo.
        assertEquals("W", status())
        assertNull(backend.state.policy("BN1004")!!.get("contNo"))
    }

    @Test
    fun localReRecordChecksTheAgentBySmsThenRecords() {
        val dir = recording()
        val activity = fromRecord(dir)
        // Policy details must have loaded before re-record is tapped.
        assertTrue(Screens.policyDetailsLoaded(activity))
        activity.findViewById<View>(R.id.tv_re_record_tpsl).performClick()
        // tv_top in the re-record choice is the local path; the next test takes tv_middle, the
        // remote one.
        clickInDialog(R.id.tv_top_tpsl)
        assertTrue(AppRule.waitFor { ShadowDialog.getLatestDialog() is AgentIdentityVerifyDialog })
        // The policy is reset to W and the video is deleted before the agent is verified.
        assertEquals("W", status())
        assertFalse(File(dir, "video.mp4").exists())
        clickInDialog(R.id.tv_sms_verify_tpsl)
        assertTrue(AppRule.waitFor { ShadowDialog.getLatestDialog() is SmsVerifyDialog && ShadowDialog.getLatestDialog().isShowing })
        val sms = ShadowDialog.getLatestDialog() as SmsVerifyDialog
        assertEquals("60S", sms.findViewById<TextView>(R.id.tv_count_down_tpsl).text.toString())
        // The six-digit code is read from the last SMS the backend recorded.
        val code = Regex("\\d{6}").find(backend.state.sms.last().get("text").asString)!!.value
        // The code is typed one character at a time; completing all six starts the record screen
        // without a further tap.
        code.forEach { sms.findViewById<android.widget.EditText>(R.id.et_verification_code_tpsl).append(it.toString()) }
        var started: Intent? = null
        // Polls the application's queue of started activities until the next intent appears.
        assertTrue(AppRule.waitFor { started = org.robolectric.Shadows.shadowOf(app).nextStartedActivity; started != null })
        assertEquals(RecordActivity::class.java.name, started!!.component!!.className)
        // RecordActivity opens from the upload page on the same folder, and the backend marks its
        // session as verified by SMS.
        assertEquals("upload", started!!.getStringExtra("page_from"))
        assertEquals(dir.path, started!!.getStringExtra("dir_path"))
        assertEquals("SMS", backend.state.sessions[started!!.getStringExtra("session_id")]!!.get("verifiedBy").asString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteReRecordNotifiesAndDeletesTheVideo() {
        val dir = recording()
        val activity = fromRecord(dir)
        activity.findViewById<View>(R.id.tv_re_record_tpsl).performClick()
        clickInDialog(R.id.tv_middle_tpsl)
        assertTrue(AppRule.waitFor { status() == "W" })
        assertTrue(AppRule.waitFor { !File(dir, "video.mp4").exists() })
        // Any of a toast, a started screen or a showing dialog ends the wait; only entry into the
        // remote path is checked.
        assertTrue(AppRule.waitFor { ShadowToast.showedToast("进入会议失败, 保单详情为空") || AppRule.nextStarted() != null || ShadowDialog.getLatestDialog()?.isShowing == true })
    }

    /** The recorded file as the media framework reads it: a video and an audio track of [seconds]. */
    private fun tracks(dir: File, seconds: Long) {
        // Keyed by file path, so a MediaExtractor opened on video.mp4 finds these tracks.
        val source = DataSource.toDataSource(File(dir, "video.mp4").path)
        // Durations are in microseconds (25 s is 25_000_000), and each track gets 16 zero bytes as
        // sample data.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1280, 720)
            .apply { setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000) }, ByteArray(16))
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1)
            .apply { setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000) }, ByteArray(16))
    }

    @Test
    fun videoCheckShowsTheFailureCodeOrPasses() {
        // No track can be read from the file: NO_VIDEO_TRACK (3).
        fromRecord(recording(), checkVideo = true)
        assertTrue(AppRule.waitFor { dialogText(R.id.tv_info_tpsl) != null })
        assertEquals("视频检测异常(3)", dialogText(R.id.tv_info_tpsl))
        // Confirming closes this dialog before the next case opens a new screen.
        clickInDialog(R.id.tv_confirm_tpsl)
        // Both tracks, but 25 s long while the last step ends at 30 s: DURATION_TOO_SHORT (5).
        fromRecord(recording().also { tracks(it, 25) }, checkVideo = true)
        assertTrue(AppRule.waitFor { dialogText(R.id.tv_info_tpsl) != null })
        // A 25 s track is shorter than the last step's end at 30 s.
        assertEquals("视频检测异常(5)", dialogText(R.id.tv_info_tpsl))
        clickInDialog(R.id.tv_confirm_tpsl)
        // 60 s and only document steps (no face to count): passes, the loading closes and no dialog follows.
        fromRecord(recording(docSteps = true).also { tracks(it, 60) }, checkVideo = true)
        // A pass shows no message, so the test waits on the latest dialog no longer showing rather
        // than on text.
        assertTrue(AppRule.waitFor { ShadowDialog.getLatestDialog()?.isShowing == false })
        assertNull(dialogText(R.id.tv_info_tpsl))
    }
}
