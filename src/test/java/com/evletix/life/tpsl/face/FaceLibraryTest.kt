/*
 * Calls the face library directly under Robolectric, with its HTTP clients pointed at a records
 * backend whose FaceRoutes record licence checks and stored faces. setUp first runs sameSandbox,
 * then starts the backend, swaps the JVM's default TLS factory and SSLContext for
 * RecordsBackend.trustingContext, and sets a known ANDROID_ID; tearDown restores both TLS defaults
 * and closes the backend. The tests cover a refused licence reaching detection results, blur
 * scores, enrolling and matching faces per uid, the TVM and TFLite classifier paths, and the
 * camera engine's preview. Because library state is process-wide, tests reset the licence status
 * first and restore detector settings they change.
 */
package com.evletix.life.tpsl.face

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.view.SurfaceView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import backend.FaceRoutes
import backend.RecordsBackend
import com.evletix.life.tpsl.AppRule
import com.evletix.tpaiface.v1908.face.tpaiface.BlurDetector
import com.evletix.tpaiface.v1908.face.tpaiface.CameraEngine
import com.evletix.tpaiface.v1908.face.tpaiface.DlibFaceDetector
import com.evletix.tpaiface.v1908.face.tpaiface.LiveDetector
import com.evletix.tpaiface.v1908.face.tpaiface.MySize
import com.evletix.tpaiface.v1908.face.tpaiface.license.LicenseChecker
import com.evletix.tpaiface.v1908.face.tpaiface.license.LicenseCheckerResponse
import com.evletix.tpaiface.v1908.face.tpfrec.FaceRecognition
import com.evletix.tpaiface.v1908.face.tvm.TVMDetector
import com.evletix.tpaiface.v1908.ocr.TPtflite
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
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
import org.robolectric.shadows.ShadowLog

/**
 * The face library's parts the app does not call, called as a caller would, on the JNI stand-ins
 * (stubs/native) and the face services of the replacement backend (FaceRoutes, host recognition.example).
 *
 * The stand-in library binds to the first class loader that loads it, and its state (config, licence status) is
 * process-wide: every test here runs in the default sandbox, which Robolectric reuses for all tests of that
 * configuration in one JVM; [sameSandbox] stops a test early if another loader got the library first.
 */
@RunWith(RobolectricTestRunner::class)
class FaceLibraryTest {
    private lateinit var backend: RecordsBackend
    /**
     * The JVM defaults saved before setUp replaces them, so tearDown can put them back; otherwise
     * later tests in the same JVM would keep the backend's context.
     */
    private lateinit var systemTls: SSLSocketFactory
    private lateinit var systemContext: SSLContext
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Runs first, so a test in a foreign sandbox fails before it starts a backend or touches
        // the library.
        sameSandbox()
        backend = RecordsBackend().start()
        // The library's clients (HttpsURLConnection, Apache HttpClient) check certificates as on a device.
        systemTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        systemContext = SSLContext.getDefault()
        val trusting = RecordsBackend.trustingContext()
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.socketFactory)
        SSLContext.setDefault(trusting)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The licence check reports this value as the device id, which the licence test expects in
        // field i.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "dev-0001")
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
        SSLContext.setDefault(systemContext)
        backend.close()
    }

    private fun sameSandbox() {
        // JVM-wide (system properties are not per sandbox): which loader got the library first
        val loader = DlibFaceDetector::class.java.classLoader.let { "${it.javaClass.name}@${System.identityHashCode(it)}" }
        // Locked on the properties so only the first caller stores its loader; every later caller
        // just reads it.
        val first = synchronized(System.getProperties()) {
            System.getProperty("tpaiface.loader") ?: loader.also { System.setProperty("tpaiface.loader", it) }
        }
        // A mismatch throws from setUp, stopping the test before it reads library state bound
        // elsewhere.
        check(first == loader) { "libtpaiface_v1908 is bound to another Robolectric sandbox's class loader ($first) in this JVM" }
    }

    /** A [w]×[h] photo: a dark background with a light square in the middle (sharp edges), or all grey when [flat]. */
    private fun photo(w: Int = 120, h: Int = 90, flat: Boolean = false): Bitmap {
        // Row-major: pixel i sits at x = i % w, y = i / w; for the default 120×90 the light square
        // covers x 40..79 and y 30..59.
        val pixels = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            if (!flat && x in w / 3 until 2 * w / 3 && y in h / 3 until 2 * h / 3) Color.rgb(230, 200, 180) else Color.rgb(30, 30, 40)
        }
        // The stride is w, matching the row-major array built above.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }

    /**
     * Licence requests the backend has received since this test's backend started.
     */
    private fun licenceChecks() = FaceRoutes.state(backend).licenceChecks

    /** What the native library last heard of the licence (result[0] of a detection). */
    private fun nativeLicenceStatus() = LiveDetector().detect_face(photo()).points.license_status

    /** Back to "no status heard" (the library loads with the detector, which LicenseChecker relies on). */
    private fun resetNativeLicence() = DlibFaceDetector.get_version().let { LicenseChecker::class.java }.getDeclaredMethod("set_license_status", Int::class.java)
        .apply { isAccessible = true }.invoke(LicenseChecker(), -1)!!

    @Test
    fun licenceServerRefusesAndTheRefusalReachesTheNativeLibrary() {
        // Reset first so the wait below can only succeed on this check's answer, not on a status
        // left by an earlier test.
        resetNativeLicence()
        LicenseChecker.init(LicenseChecker.get_device_id(activity), "agent01", "secret")
        // The answer arrives asynchronously; this waits up to 15 seconds for the refusal to show
        // in a detection result.
        assertTrue(AppRule.waitFor(15000) { nativeLicenceStatus() == FaceRoutes.REFUSED })
        // single fails when the init sent no request or more than one.
        val check = licenceChecks().single()
        assertEquals("dev-0001", check["i"])
        assertEquals("agent01", check["u"])
        // The reported version must be the library's own version.
        assertEquals(DlibFaceDetector.get_version(), check["v"])
    }

    @Test
    fun blurDetectionOnAPhotoBehindTheLicenceCheck() {
        resetNativeLicence()
        val detector = BlurDetector()
        try {
            // init starts a licence check of its own, which the wait below counts.
            detector.init(activity)
            assertTrue(AppRule.waitFor(15000) { licenceChecks().size == 1 && nativeLicenceStatus() == FaceRoutes.REFUSED })
            val sharp = detector.detect_blur(BlurDetector.BlurDetectorRequest().apply { image_rgb = photo() })
            val flat = detector.detect_blur(BlurDetector.BlurDetectorRequest().apply { image_rgb = photo(flat = true) })
            // A flat image with no edge scores exactly 1000, while the sharp square scores below
            // 500.
            assertEquals(1000, flat.get_blur_value())   // no edge at all
            assertTrue(sharp.get_blur_value() < 500)
            assertFalse(sharp.has_license())
            assertEquals(FaceRoutes.REFUSED, sharp.points.license_status)
            // BlurDetector sends its own user name, not one given by the caller.
            assertEquals("test", licenceChecks().single()["u"])
        } finally {
            // BlurDetector switches the process-wide detector settings; give the next caller the defaults back.
            DlibFaceDetector.SCALE_ENABLE = true
            // These three settings are put back in finally, so a failed assertion still restores
            // them.
            DlibFaceDetector.m_model_image_width = 320
            DlibFaceDetector.set_config("BLUR_ENABLE", 0)
        }
    }

    private fun jpeg(name: String, light: Boolean): String {
        val image = BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 160) for (x in 0 until 160) {
            // A disc of radius 50 around the centre (80, 80) of the 160×160 image.
            val inFace = (x - 80) * (x - 80) + (y - 80) * (y - 80) < 50 * 50
            // With light true the disc is bright on a dark ground; with light false the two are
            // swapped, giving a second, different face image.
            val v = if (inFace == light) 220 else 40
            // Channels are v, v-20 and v-30, with a 0..15 pattern OR'd into blue; for v = 220 that
            // is red 220, green 200, blue 190 plus the pattern.
            image.setRGB(x, y, (v shl 16) or ((v - 20) shl 8) or (v - 30) or ((x * 7 + y * 13) % 16))
        }
        return File(RuntimeEnvironment.getApplication().cacheDir, name).also { ImageIO.write(image, "jpg", it) }.path
    }

    /**
     * !! throws when a call returned no response text.
     */
    private fun json(text: String?): JsonObject = JsonParser.parseString(text!!).asJsonObject

    @Test
    fun faceDatabaseEnrolsQueriesAndDeletesFacesPerUid() {
        val a = jpeg("a.jpg", light = true)
        val b = jpeg("b.jpg", light = false)
        val fr = FaceRecognition()
        // Enrols image a under uid u1; its answer reports one stored face.
        val enrolled = json(fr.captureFace(FaceRecognition.CaptureRequest("u1", "张三", a)).response_str)
        assertEquals("录入成功", enrolled.get("msg").asString)
        assertEquals(1, enrolled.get("count").asInt)
        assertTrue(json(fr.pictureCount(FaceRecognition.PictureCountRequest("u1")).response_str).get("recorded").asBoolean)
        assertTrue(json(fr.recognizeFace(FaceRecognition.RecognizeRequest("u1", a)).response_str).get("match").asBoolean)
        // Image b has the disc and ground swapped, so it must not match the face stored for u1.
        assertFalse(json(fr.recognizeFace(FaceRecognition.RecognizeRequest("u1", b)).response_str).get("match").asBoolean)
        // A uid never enrolled has nothing recorded.
        assertFalse(json(fr.pictureCount(FaceRecognition.PictureCountRequest("u2")).response_str).get("recorded").asBoolean)
        // Removing u1 reports one deleted face, after which u1 has none recorded.
        assertEquals(1, json(fr.removeFace(FaceRecognition.RemoveRequest("u1")).response_str).get("deleted").asInt)
        assertFalse(json(fr.pictureCount(FaceRecognition.PictureCountRequest("u1")).response_str).get("recorded").asBoolean)
    }

    @Test
    fun tvmDetectorAndTfliteClassifierRunOnTheirStandIns() {
        // Clears earlier logs so the assertions below only see lines from this test.
        ShadowLog.clear()
        TVMDetector.test()
        assertTrue(ShadowLog.getLogsForTag("TVMDetector").any { it.msg == "tvm test: end, ret[0]=0" })

        // A small model file is written to the cache folder for TPtflite to load.
        val model = File(RuntimeEnvironment.getApplication().cacheDir, "ocr.tflite").apply { writeBytes(byteArrayOf(0x1c, 0, 0, 0) + "TFL3".toByteArray() + ByteArray(64)) }
        val classifier = TPtflite(model.path).classifier
        val builder = SpannableStringBuilder()
        val white = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        classifier.classifyFrame(white, builder)
        // A successful classification ends its text with the timing in ms.
        assertTrue(builder.toString().endsWith(" ms"))
        // every output is the mean of the input: white pixels are fed as 1.0
        val output = ShadowLog.getLogsForTag("TfLiteCameraDemo").last { it.msg.startsWith("print_output") }.msg
        // The second log line holds output 0's values.
        assertTrue(output.lines()[1].startsWith("0:1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,1.0,"))

        classifier.close()   // a closed classifier skips the frame
        val after = SpannableStringBuilder()
        classifier.classifyFrame(white, after)
        // After close, the classifier writes this text instead of a result.
        assertEquals("Uninitialized Classifier.", after.toString())
    }

    @Test
    fun cameraPreviewShowsTheFrameWithItsDetectionOnTheHostCamera() {
        val dst = ImageView(activity)
        val src = ImageView(activity)
        val message = TextView(activity)
        val surface = SurfaceView(activity)
        // Attached as the content view so the preview thread draws into views that are on screen.
        activity.setContentView(LinearLayout(activity).apply { addView(surface); addView(dst); addView(src); addView(message) })
        val engine = CameraEngine.New(surface.holder, LiveDetector(), 90, 20)
        // The preview thread's target views are set before start, so the first frame already has
        // somewhere to draw.
        engine.pre.mPreviewThread.mViewDst = dst
        engine.pre.mPreviewThread.mViewSrc = src
        engine.pre.mPreviewThread.tvMessage = message
        engine.start(0)
        assertTrue(engine.isOn)
        // For a requested 600×400 the engine picks a preview size 640 wide and starts previewing.
        engine.initCamera(90, MySize(600, 400))
        // The private camera field is read by reflection so the test can reach the Robolectric
        // camera behind the engine.
        val camera = CameraEngine::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(engine) as Camera
        val size = camera.parameters.previewSize
        assertEquals(640, size.width)
        assertTrue(shadowOf(camera).isPreviewing)

        // an NV21 frame: dark, with a light block in the middle
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Only the luma plane is drawn: 220 inside x 200..439 and y 120..359, 30 elsewhere.
            frame[y * size.width + x] = (if (x in 200 until 440 && y in 120 until 360) 220 else 30).toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        // Detection runs off the test thread, so this waits up to 10 seconds for the message and
        // both images.
        assertTrue(AppRule.waitFor(10000) { message.text.isNotEmpty() && dst.drawable != null && src.drawable != null })
        assertTrue(message.text.toString().startsWith("ＳＤＫ检测用时"))
        assertTrue(message.text.toString().contains("在线验证"))
        engine.stop()
        // stop releases the camera, not only the preview.
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun licenceAnswersWithoutAStatusKeepTheCheckerAskingAndAnyStatusIsPassedOn() {
        // Fields are separated by "~"; an answer without status is not a success.
        val garbled = LicenseCheckerResponse().apply { parse("message=busy~") }
        assertFalse(garbled.is_success())
        // A status that is not a number is not a success either.
        assertFalse(LicenseCheckerResponse().apply { parse("status=later~") }.is_success())
        val refused = LicenseCheckerResponse().apply { parse("status=403~message=no licence~") }
        // A refusal still counts as a success, because a status was parsed; the status is passed
        // on as 403.
        assertTrue(refused.is_success())
        assertEquals(403, refused.status)
    }

    @Test
    fun tooSmallPhotoIsNotSentToTheFaceDatabase() {
        // A 1023-byte file gets a null response, and the backend receives no face.
        val tiny = File(RuntimeEnvironment.getApplication().cacheDir, "tiny.jpg").apply { writeBytes(ByteArray(1023)) }
        assertEquals(null, FaceRecognition().captureFace(FaceRecognition.CaptureRequest("u1", "张三", tiny.path)).response_str)
        assertTrue(FaceRoutes.state(backend).faces.isEmpty())
    }

    @Test
    fun cameraWithoutAPreviewWideEnoughDoesNotStartThePreview() {
        val engine = CameraEngine.New(SurfaceView(activity).holder, LiveDetector(), 90, 20)
        engine.start(0)
        // For a requested 4000×3000 the engine starts no preview; stop still runs afterwards.
        engine.initCamera(90, MySize(4000, 3000))
        val camera = CameraEngine::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(engine) as Camera
        assertFalse(shadowOf(camera).isPreviewing)
        engine.stop()
    }
}
