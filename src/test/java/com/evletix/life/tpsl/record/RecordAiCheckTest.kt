/*
 * Runs recordings of BN1001's script with chosen pixels fed to the camera, and checks which AI
 * verdicts the backend records and how the steps move on. Native graphics mode makes bitmap work
 * real, and ShadowNv21Jpeg is installed as a shadow. recording, cameraShows, frame and cameraFrame
 * come from RecordTestBase. verdicts reads the server's checks in arrival order as kind:success
 * strings, so the assertions cover both order and outcome.
 */
package com.evletix.life.tpsl.record

import backend.RecordRoutes
import com.evletix.life.tpsl.AppRule
import com.evletix.life.tpsl_sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The AI checks of a step on real camera pixels (native graphics), locally and on the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = [ShadowNv21Jpeg::class])
class RecordAiCheckTest : RecordTestBase() {

    private fun verdicts() = RecordRoutes.state(backend).checks.map { it.get("kind").asString + ":" + it.get("success").asBoolean }

    @Test
    fun faceAndIdCardChecksPassOnAFrameShowingThemAndTheStepsMoveOn() {
        val activity = recording(listOf("BN1001"))
        // The bright object is 15/32 of the width wide, with a 16:10 shape. For a 640-pixel-wide
        // frame that is 300 by 187, because integer division drops the half.
        cameraShows(activity) { w, h -> frame(w, h, w * 15 / 32, w * 15 / 32 * 10 / 16) }   // a card-shaped bright object
        assertTrue(AppRule.waitFor(20000) { activity.text(R.id.tv_speech_title_tpsl) == "身份证明示 (2/6)" })
        assertTrue(AppRule.waitFor { verdicts().isNotEmpty() })
        assertEquals(listOf("face:true"), verdicts())
        // The ID step moves on by itself only when the card was found and the server agreed.
        assertTrue(AppRule.waitFor(20000) { activity.text(R.id.tv_speech_title_tpsl) == "条款展示 (3/6)" })
        // The ID card verdict is recorded after the face verdict, and both are in by the time the
        // title step shows.
        assertEquals(listOf("face:true", "idcard:true"), verdicts())
    }

    @Test
    fun aUniformFrameShowsNoFaceAndNoCardSoNothingIsSentAndTheIdStepWaitsForTheAgent() {
        val activity = recording(listOf("BN1001"))
        // A zero-sized object leaves the frame uniform, with nothing to find.
        cameraShows(activity) { w, h -> frame(w, h, 0, 0) }
        assertTrue(AppRule.waitFor(20000) { activity.text(R.id.tv_speech_title_tpsl) == "身份证明示 (2/6)" })
        // 16 tries without a card, then the agent may go on; the step fails.
        assertTrue(AppRule.waitFor(15000) { activity.visible(R.id.tv_next_step_tpsl) })
        assertEquals("身份证明示 (2/6)", activity.text(R.id.tv_speech_title_tpsl))
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.text(R.id.tv_speech_title_tpsl) == "条款展示 (3/6)" })
        // Neither check reached the server: with nothing found locally, no verdict was recorded.
        assertEquals(emptyList<String>(), verdicts())
    }

    @Test
    fun aTitleCheckStartedAtOnceByTheAgentsTapOnTheIdStepStillEndsOnTheNextTap() {
        // Not read aloud: the title step's check starts within the tap that ends the ID step.
        RecordRoutes.state(backend).scripts.getAsJsonArray("NB")[2].asJsonObject.addProperty("isRead", "N")
        val activity = recording(listOf("BN1001"))
        cameraShows(activity) { w, h -> frame(w, h, 0, 0) }
        // 35 s covers the face step plus the ID step's failed tries until its next-step button
        // appears.
        assertTrue(AppRule.waitFor(35000) { activity.text(R.id.tv_speech_title_tpsl) == "身份证明示 (2/6)" && activity.visible(R.id.tv_next_step_tpsl) })
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.text(R.id.tv_speech_title_tpsl) == "条款展示 (3/6)" && activity.visible(R.id.tv_next_step_tpsl) })
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.text(R.id.tv_speech_title_tpsl) == "投保确认 (4/6)" })
    }

    /** Past the face, ID card and title steps of BN1001's script to its speech-answer step. */
    private fun atSpeechStep(): com.evletix.life.tpsl_sdk.record.RecordActivity {
        val activity = recording(listOf("BN1001"))
        cameraShows(activity) { w, h -> frame(w, h, w * 15 / 32, w * 15 / 32 * 10 / 16) }
        // Allows up to 40 s for the face and ID steps to pass on their own and for the title step
        // to offer its button.
        assertTrue(AppRule.waitFor(40000) { activity.text(R.id.tv_speech_title_tpsl) == "条款展示 (3/6)" && activity.visible(R.id.tv_next_step_tpsl) })
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.text(R.id.tv_speech_title_tpsl) == "投保确认 (4/6)" })
        return activity
    }

    @Test
    fun theCustomersSpokenAnswerGoesOverTheSocketAndPassesTheStep() {
        // The stub recognizer answers only for non-empty audio, so the text appears only if PCM
        // actually reached the backend.
        RecordRoutes.state(backend).recognizer = { pcm -> if (pcm.isNotEmpty()) "清楚。" else null }   // what the customer says
        val activity = atSpeechStep()
        assertTrue(AppRule.waitFor(20000) { activity.text(R.id.tv_speech_recog_result_tpsl).contains("清楚") })
        // Passed: the step ends by itself, without the agent's tap.
        assertTrue(AppRule.waitFor(5000) { activity.text(R.id.tv_speech_title_tpsl) == "电子签名 (5/6)" })
    }

    @Test
    fun aNegatedAnswerDoesNotPassAndTheAgentMovesOn() {
        RecordRoutes.state(backend).recognizer = { pcm -> if (pcm.isNotEmpty()) "不清楚" else null }
        val activity = atSpeechStep()
        assertTrue(AppRule.waitFor(20000) { activity.text(R.id.tv_speech_recog_result_tpsl) == "不清楚" && activity.visible(R.id.tv_next_step_tpsl) })
        // The step stays at 4/6 with the button offered, so only the agent's tap moves it on.
        assertEquals("投保确认 (4/6)", activity.text(R.id.tv_speech_title_tpsl))
        activity.click(R.id.tv_next_step_tpsl)
        assertTrue(AppRule.waitFor { activity.text(R.id.tv_speech_title_tpsl) == "电子签名 (5/6)" })
    }

    /** Light paper with three dark lines of print across the middle. */
    private fun printedCover(w: Int, h: Int): ByteArray {
        // Frames are NV21: w*h luma bytes followed by w*h/2 interleaved chroma bytes. The chroma
        // bytes are all 128 here, which is neutral colour.
        val data = ByteArray(w * h * 3 / 2) { 128.toByte() }
        for (i in 0 until w * h) data[i] = 200.toByte()
        // Each line is 12 rows tall, and the lines start 22 rows apart from h/2 - 30, across the
        // middle third of the width. For 640x480 the rows are 210-221, 232-243 and 254-265, and
        // the columns 213-425.
        for (line in 0 until 3) for (y in h / 2 - 30 + line * 22 until h / 2 - 30 + line * 22 + 12) for (x in w / 3 until w * 2 / 3) data[y * w + x] = 40.toByte()
        return data
    }

    @Test
    fun theTitleCoverShownInTheBandIsSentForTheTitleCheck() {
        val activity = recording(listOf("BN1001"))
        cameraShows(activity) { w, h -> frame(w, h, w * 15 / 32, w * 15 / 32 * 10 / 16) }
        assertTrue(AppRule.waitFor(40000) { activity.text(R.id.tv_speech_title_tpsl) == "条款展示 (3/6)" && activity.visible(R.id.tv_next_step_tpsl) })
        // Only the frames change, so the title step's check now sees the printed cover instead of
        // the card-shaped object.
        cameraFrame { w, h -> printedCover(w, h) }
        assertTrue(AppRule.waitFor(5000) { verdicts().size == 3 })
        // The third verdict is the title check, recorded after the face and ID card verdicts.
        assertEquals(listOf("face:true", "idcard:true", "policytitle:true"), verdicts())
    }
}
