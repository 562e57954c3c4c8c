package com.evletix.life.tpsl.record

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.view.TextureView
import android.view.View
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.record.camera.RecordManager
import com.evletix.life.tpsl_sdk.service.model.QRCode
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/** What the record tests share: the backend, a logged-in app, the device around RecordActivity, and the way to a step. */
abstract class RecordTestBase {
    lateinit var backend: RecordsBackend
    val app get() = RuntimeEnvironment.getApplication()
    /** Who logs in before each test. */
    open val authCode = "demo-123"

    @Before
    fun setUp() {
        AppRule.freshSingletons()
        backend = RecordsBackend().start()
        AppRule.loginAs(authCode)
        audioEncoder()
        goodDevice()
    }

    @After
    fun tearDown() {
        // Ends what the activities started (camera, recording threads, sockets) before the next test.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // The recording's log writer lives in the RecordManager singleton and ends 1 s after the muxer (main looper).
        val log = RecordManager::class.java.getDeclaredField("logRunnable").apply { isAccessible = true }
        AppRule.waitFor(5000) { log.get(RecordManager.instance) == null }
        backend.close()
    }

    val controllers = mutableListOf<ActivityController<RecordActivity>>()

    /** The device's AAC encoder (Robolectric has none until one is added): here it passes the PCM through. */
    fun audioEncoder() {
        val aac = android.media.MediaFormat.MIMETYPE_AUDIO_AAC
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
            .setName("test.aac.encoder").setIsEncoder(true)
            .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(android.media.MediaFormat.createAudioFormat(aac, 16000, 1)).setIsEncoder(true).build())
            .build())
        org.robolectric.shadows.ShadowMediaCodec.addEncoder(aac,
            org.robolectric.shadows.ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
    }

    /** Charged, room to spare, loud, no headset, online. */
    fun goodDevice(battery: Int = 80) {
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
    fun record(busiNums: List<String> = listOf("BN1001"), qr: QRCode? = null, session: String? = null,
                       from: String = "default", location: Boolean = false): ActivityController<RecordActivity> {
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
            .putExtra("watermark_config", """{"location":{"on":$location},"time":{"on":true}}""")
            .putExtra("force_read_config", """{"on":false,"duration":0}""")
            .putExtra("appnt_insured_verify", qr).putExtra("session_id", session)
        return Robolectric.buildActivity(RecordActivity::class.java, intent).setup().also { controllers += it }
    }

    /** The device's GPS is on and has a fresh fix in Shanghai. */
    fun gpsFixInShanghai() {
        val lm = app.getSystemService(android.location.LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, android.location.Location("gps").apply {
            latitude = 31.22; longitude = 121.48; time = System.currentTimeMillis()
        })
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun RecordActivity.visible(id: Int) = findViewById<View>(id)?.let { it.isShown } ?: false

    /** The pre-record check items that show the failure icon. */
    fun RecordActivity.failedChecks(): List<String> = mapOf(
        "battery" to R.id.iv_battery_check_tpsl, "storage" to R.id.iv_storage_check_tpsl, "volume" to R.id.iv_volume_check_tpsl,
        "earphone" to R.id.iv_earphone_check_tpsl, "network" to R.id.iv_network_check_tpsl
    ).filter { (_, id) ->
        shadowOf(findViewById<android.widget.ImageView>(id).drawable).createdFromResId != R.drawable.icon_pre_record_check_succ_tpsl
    }.keys.toList()

    fun RecordActivity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /** Past the pre-record check and the options page: the start tap is sent. */
    fun startTapped(busiNums: List<String> = listOf("BN1001"), from: String = "default",
                    activity: RecordActivity = record(busiNums, from = from).get()): RecordActivity {
        idle(500)
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.visible(R.id.ll_pre_record_tpsl) })
        activity.click(R.id.tv_start_record_tpsl)
        return activity
    }

    /** The screen-capture permission request the activity made (the login's start of MainTab is skipped). */
    fun captureRequest(activity: RecordActivity): org.robolectric.shadows.ShadowActivity.IntentForResult {
        var found: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        assertTrue(AppRule.waitFor {
            found = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == 256 }
            found != null
        })
        return found!!
    }

    fun RecordActivity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    /** Started and capture granted: the first step is running. */
    fun recording(busiNums: List<String>, from: String = "default", activity: RecordActivity = startTapped(busiNums, from)): RecordActivity {
        val capture = captureRequest(activity)
        shadowOf(activity).receiveResult(capture.intent, android.app.Activity.RESULT_OK, Intent())
        assertTrue(AppRule.waitFor { activity.visible(R.id.tv_step_num_tpsl) && activity.text(R.id.tv_step_num_tpsl).startsWith("1/") })
        return activity
    }

    /**
     * The camera's part: the preview surface becomes available and the camera delivers [frame] (NV21 of the size the
     * app chose; made by [paint] from that size).
     */
    fun cameraShows(activity: RecordActivity, paint: (w: Int, h: Int) -> ByteArray) {
        val view = activity.findViewById<TextureView>(R.id.sv_tpsl)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 720)
        val manager = RecordManager.instance
        val field = RecordManager::class.java.getDeclaredField("camera").apply { isAccessible = true }
        assertTrue(AppRule.waitFor { field.get(manager) != null && manager.imageWidth > 0 })
        shadowOf(field.get(manager) as Camera).invokePreviewCallback(paint(manager.imageWidth, manager.imageHeight))
    }

    /** The camera delivers another frame. */
    fun cameraFrame(paint: (w: Int, h: Int) -> ByteArray) {
        val manager = RecordManager.instance
        val camera = RecordManager::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(manager) as Camera
        shadowOf(camera).invokePreviewCallback(paint(manager.imageWidth, manager.imageHeight))
    }

    /** An NV21 frame: grey, with a white box of [bw]×[bh] in the middle (none when 0). */
    fun frame(w: Int, h: Int, bw: Int, bh: Int): ByteArray {
        val data = ByteArray(w * h * 3 / 2) { 128.toByte() }
        val left = (w - bw) / 2
        val top = (h - bh) / 2
        for (y in top until top + bh) for (x in left until left + bw) data[y * w + x] = 235.toByte()
        return data
    }
}
