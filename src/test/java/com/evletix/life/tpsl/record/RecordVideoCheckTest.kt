/*
 * Runs VideoCheck.check on fake recordings built with Robolectric's media shadows. Each fake is a
 * small file on disk. Its extractor tracks and retriever frames are registered under the file's
 * path, and the test asserts the VideoCheckResult expected for each case: a missing file, no audio
 * track, too short a duration, and a frame with or without a bright block. Native graphics mode
 * makes Bitmap pixels real, and ShadowNv21Jpeg supplies the JPEG encoding that mode lacks.
 */
package com.evletix.life.tpsl.record

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.video.VideoCheck
import com.evletix.life.tpsl_sdk.video.VideoCheckResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The recorded video checked against the step results (file, tracks, length, faces per step). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowNv21Jpeg::class])
class RecordVideoCheckTest {
    /**
     * The app's external files folder "vc" holds every fake video; the !! fails construction if
     * Robolectric gives none.
     */
    private val dir = RuntimeEnvironment.getApplication().getExternalFilesDir("vc")!!
    /**
     * Passed as the last argument of every check call; the test itself never creates this path.
     */
    private val helper = File(dir, "check_video").path

    /**
     * Writes 64 bytes so the file exists. It then adds a 640×480 AVC track and, unless audio is
     * false, a 16 kHz mono AAC track. Durations are in microseconds, so 30 s becomes 30_000_000.
     */
    private fun video(name: String, seconds: Long, audio: Boolean = true): String {
        val file = File(dir, name).apply { writeBytes(ByteArray(64) { 1 }) }
        // Tracks and frames are looked up by this DataSource, so they are only found when the file
        // is opened under this same path.
        val source = DataSource.toDataSource(file.path)
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 480).apply {
            setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000)
        }, ByteArray(16))
        if (audio) ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1).apply {
            setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000)
        }, ByteArray(16))
        return file.path
    }

    /**
     * Builds a passing step running from start to end. doc = true sets docSignNeed; otherwise it
     * stays null, not false.
     */
    private fun step(id: String, start: Int, end: Int, doc: Boolean = false) =
        PreviewResult(stepID = id, stepName = id, timeStamp = start, speechFinishTime = start, showPreviewResult = true, isPass = true,
            docSignNeed = if (doc) true else null, stepEndTime = end)

    /** A frame of the recording at the middle of a step: grey, with a bright object when [face]. */
    private fun frameAt(path: String, seconds: Double, face: Boolean) {
        // A uniformly grey frame gives the checker nothing to find.
        val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // The white block spans x 240–399 and y 140–339, 160×200 pixels centred at (320, 240).
        if (face) for (y in 140 until 340) for (x in 240 until 400) bmp.setPixel(x, y, Color.WHITE)
        // The frame is keyed by time in microseconds, so 5.0 s is stored at 5_000_000.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), (seconds * 1_000_000).toLong(), bmp)
    }

    @Test
    fun fileTracksLengthAndFacesDecideTheStatus() {
        // P1 covers 0–10 and P2 covers 10–20 with signing, so a frame at 5.0 s lies in the middle
        // of P1.
        val steps = arrayListOf(step("P1", 0, 10), step("P2", 10, 20, doc = true))
        assertEquals(VideoCheckResult.FILE_NOT_FOUND, VideoCheck.check(File(dir, "none.mp4").path, steps, 1, helper))
        assertEquals(VideoCheckResult.NO_AUDIO_TRACK, VideoCheck.check(video("silent.mp4", 30, audio = false), steps, 1, helper))
        // 15 s ends before P2's end at 20, while the two videos below run 30 s.
        assertEquals(VideoCheckResult.DURATION_TOO_SHORT, VideoCheck.check(video("short.mp4", 15), steps, 1, helper))

        val empty = video("empty.mp4", 30)
        frameAt(empty, 5.0, face = false)   // the signing step P2 is not looked at
        assertEquals(VideoCheckResult.FACE_NOT_ENOUGH, VideoCheck.check(empty, steps, 1, helper))
        val good = video("good.mp4", 30)
        frameAt(good, 5.0, face = true)
        assertEquals(VideoCheckResult.SUCC, VideoCheck.check(good, steps, 1, helper))
        // The same video with the third argument raised from 1 to 2 no longer passes on one face
        // frame.
        assertEquals(VideoCheckResult.FACE_NOT_ENOUGH, VideoCheck.check(good, steps, 2, helper))
    }
}
