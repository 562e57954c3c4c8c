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

/** Issue 7: the double recording — pre-record check, steps, AI checks, documents, finishing. */
@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private lateinit var backend: RecordsBackend
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs("demo-123")
        goodDevice()
    }

    @After
    fun tearDown() = backend.close()

    /** Charged, room to spare, loud, no headset, online. */
    private fun goodDevice(battery: Int = 80) {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, battery)
        ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!, 1 shl 22, 1 shl 21, 1 shl 21)   // 4 KiB blocks: 8 GiB free
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** RecordActivity as PolicyDetailActivity starts it. */
    private fun record(busiNums: List<String> = listOf("BN1001"), qr: QRCode? = null, session: String? = null,
                       from: String = "default"): ActivityController<RecordActivity> {
        val intent = Intent(app, RecordActivity::class.java)
            .putStringArrayListExtra("policy_num_list", ArrayList(busiNums))
            .putExtra("dir_path", app.getExternalFilesDir("record_test")!!.path)
            .putExtra("from", from).putExtra("page_from", "detail")
            .putParcelableArrayListExtra("id_num", arrayListOf(RoleEntity(2, "110101198001010011")))
            .putExtra("scan_date_time", "2026-12-01 10:00:00")
            .putExtra("applicant_name", "张三").putExtra("applicant_gender", 1).putExtra("record_type", "NB")
            .putExtra("applicant_birthday", "1980-01-01")
            .putExtra("docShow_config", """{"on":true,"signOnShow":{"local":false,"rtc":false},"signOnReplay":{"local":false,"rtc":false}}""")
            .putExtra("speechShow_config", """{"on":true}""")
            .putExtra("watermark_config", """{"location":{"on":false},"time":{"on":true}}""")
            .putExtra("force_read_config", """{"on":false,"duration":0}""")
            .putExtra("appnt_insured_verify", qr).putExtra("session_id", session)
        return Robolectric.buildActivity(RecordActivity::class.java, intent).setup()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun RecordActivity.visible(id: Int) = findViewById<View>(id)?.let { it.isShown } ?: false

    /** The pre-record check items that show the failure icon. */
    private fun RecordActivity.failedChecks(): List<String> = mapOf(
        "battery" to R.id.iv_battery_check_tpsl, "storage" to R.id.iv_storage_check_tpsl, "volume" to R.id.iv_volume_check_tpsl,
        "earphone" to R.id.iv_earphone_check_tpsl, "network" to R.id.iv_network_check_tpsl
    ).filter { (_, id) ->
        shadowOf(findViewById<android.widget.ImageView>(id).drawable).createdFromResId != R.drawable.icon_pre_record_check_succ_tpsl
    }.keys.toList()

    @Test
    fun preRecordCheckWaitsForTheCustomersRemoteIdentityCheck() {
        val activity = record(qr = QRCode("QV1", "https://records.example/verify?session=S-WAIT"), session = "S-WAIT").get()
        idle(500)
        assertEquals(emptyList<String>(), activity.failedChecks())
        assertFalse(activity.visible(R.id.tv_next_step_tpsl))
        idle(10000)   // first poll: the customer has not verified yet
        AppRule.waitFor(2000) { false }
        assertFalse(activity.visible(R.id.tv_next_step_tpsl))
        RecordRoutes.state(backend).sessions["S-WAIT"]!!.addProperty("appntInsuredCheckStatus", "2")
        assertTrue(AppRule.waitFor(8000) { activity.visible(R.id.tv_next_step_tpsl) })
        assertTrue(activity.visible(R.id.ll_verify_success_tpsl))
    }

    @Test
    fun preRecordCheckFollowsBatteryVolumeAndHeadsetBroadcasts() {
        goodDevice(battery = 15)
        val activity = record().get()
        idle(500)
        assertEquals(listOf("battery"), activity.failedChecks())
        assertFalse(activity.visible(R.id.tv_next_step_tpsl))
        goodDevice(battery = 20)
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        idle(100)
        assertTrue(activity.visible(R.id.tv_next_step_tpsl))
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        idle(100)
        assertEquals(listOf("earphone"), activity.failedChecks())
        assertFalse(activity.visible(R.id.tv_next_step_tpsl))
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        idle(100)
        assertEquals(listOf("volume"), activity.failedChecks())
    }

    private fun RecordActivity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /** Past the pre-record check and the options page: the start tap is sent. */
    private fun startTapped(busiNums: List<String> = listOf("BN1001")): RecordActivity {
        val activity = record(busiNums).get()
        idle(500)
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_pre_record_tpsl) })
        activity.click(R.id.tv_start_record_tpsl)
        return activity
    }

    /** The screen-capture permission request the activity made (the login's start of MainTab is skipped). */
    private fun captureRequest(activity: RecordActivity): org.robolectric.shadows.ShadowActivity.IntentForResult {
        var found: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        assertTrue(AppRule.waitFor {
            found = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == 256 }
            found != null
        })
        return found!!
    }

    @Test
    fun startVerifiesLoadsTheScriptAndAsksForScreenCapture() {
        val activity = startTapped()
        val capture = captureRequest(activity)
        assertEquals(256, capture.requestCode)
        assertEquals(1, RecordRoutes.state(backend).recordings.size)
        assertFalse(activity.visible(R.id.ll_pre_record_tpsl))
    }

    @Test
    fun startRefusedForAFinishedPolicyShowsTheReasonAndAllowsAnotherTry() {
        val activity = startTapped(listOf("BN1006"))
        assertTrue(AppRule.waitFor { ShadowToast.getTextOfLatestToast() == "保单当前状态不可录制" })
        assertTrue(activity.findViewById<View>(R.id.tv_start_record_tpsl).isClickable)
        assertTrue(RecordRoutes.state(backend).recordings.isEmpty())
    }

    private fun RecordActivity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    /** Started and capture granted: the first step is running. */
    private fun recording(busiNums: List<String>): RecordActivity {
        val activity = startTapped(busiNums)
        val capture = captureRequest(activity)
        shadowOf(activity).receiveResult(capture.intent, android.app.Activity.RESULT_OK, Intent())
        assertTrue(AppRule.waitFor { activity.visible(R.id.tv_step_num_tpsl) && activity.text(R.id.tv_step_num_tpsl).startsWith("1/") })
        return activity
    }

    @Test
    fun stepsAreReadAloudThenTheNextTapMovesOnToTheReview() {
        val activity = recording(listOf("BN1002"))
        assertEquals("开场介绍 (1/2)", activity.text(R.id.tv_speech_title_tpsl))
        assertTrue(activity.text(R.id.tv_speech_content_tpsl).startsWith("您好，现在开始双录。"))
        idle(300)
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
        assertTrue(AppRule.waitFor(10000) { upload = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className?.endsWith("UploadActivity") == true }; upload != null })
        val contNo = upload!!.getStringExtra("contNo")
        assertEquals("K", backend.state.policy("BN1002")!!.get("recordStatus").asString)
        assertEquals(contNo, backend.state.policy("BN1002")!!.get("contNo").asString)
        assertEquals("BN1002", upload!!.getStringExtra("policy_num_list"))
        assertTrue(app.getSharedPreferences("preview_result", 0).getString(contNo, null)!!.contains(contNo!!))
        assertTrue(activity.isFinishing)
    }
}
