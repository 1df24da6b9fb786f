/*
 * Drives voice translation end to end. Speech is synthesized and handed to Host as the
 * microphone's WAV input, the microphone is held for the phrase's length, and the result is read
 * from the view model. Played audio is counted through Robolectric's AudioTrack listener, and
 * system speech through the TextToSpeech shadow. Each test sets units and realtime or verified
 * mode before speaking.
 */
package com.fenvero.app

import android.Manifest
import com.fenvero.stubs.gateway.Speech
import com.fenvero.stubs.host.Host
import java.io.File
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

class VoiceTranslationTest : AppTest() {
    private fun speak(text: String, language: String): Long {
        val pcm = Speech.synthesize(text, language, 16_000)
        val wav = File.createTempFile("speech", ".wav").apply { writeBytes(Speech.wav(pcm, 16_000)); deleteOnExit() }
        Host.microphone(wav)
        // Treats 32,000 bytes as one second, so 48,000 bytes of PCM give 1,500 ms.
        return pcm.size * 1000L / 32_000
    }

    private fun start() {
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.saveAccessToken()
        app.launch()
    }

    private val played = AtomicInteger()
    /**
     * Counts the bytes written to any shadow AudioTrack, so streamed and replayed speech both show
     * up as growth.
     */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size) }

    @Before
    fun listen() = ShadowAudioTrack.addAudioDataListener(speaker)

    /**
     * ShadowAudioTrack keeps its listeners statically, so this one is removed after each test to
     * keep the counts apart.
     */
    @After
    fun stopListening() = ShadowAudioTrack.removeAudioDataListener(speaker)

    private fun translateSpeech(text: String, language: String): TranslationResult {
        val duration = speak(text, language)
        // The hold outlasts the phrase by 600 ms, so the whole recording falls inside it.
        app.holdMicrophone(duration + 600)
        app.waitFor("voice result", 40_000) { app.viewModel.ui.value.current != null }
        return app.viewModel.ui.value.current!!
    }

    @Test
    fun russianPhraseInRealtimeModeIsTranslatedSpokenAndReplayed() {
        start()
        app.signInWithUnits(5)
        val result = translateSpeech("Привет", "ru")
        assertEquals(listOf("Привет", "你好", "openai_realtime"), listOf(result.sourceText, result.translatedText, result.engine))
        app.waitForText("你好")
        app.waitFor("streamed speech") { played.get() > 0 }
        val first = played.get()
        // Replaying must write more audio than the first streamed playback did.
        compose.onAllNodesWithContentDescription("Озвучить перевод").onFirst().performClick()
        app.waitFor("replayed speech") { played.get() > first }
    }

    @Test
    fun chinesePhraseInVerifiedModeIsTranslatedAndSpoken() {
        start()
        app.signInWithUnits(5)
        app.viewModel.setVerifiedVoiceMode(true)
        val result = translateSpeech("谢谢", "zh")
        assertEquals(listOf("谢谢", "Спасибо"), listOf(result.sourceText, result.translatedText))
        assertTrue(result.engine.startsWith("openai_gpt_realtime"))
        app.waitFor("streamed speech") { played.get() > 0 }
    }

    @Test
    fun recordedFallbackTranslatesTheWholeRecordingAndSpeaksIt() {
        start()
        app.signInWithUnits(5)
        // With realtime off, the whole recording is translated at once and the translation is then
        // spoken by the system TextToSpeech.
        app.viewModel.setRealtimeVoice(false)
        val result = translateSpeech("Где вокзал", "ru")
        assertEquals("Где вокзал" to "火车站在哪里", result.sourceText to result.translatedText)
        app.waitFor("system voice") { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } == "火车站在哪里" }
    }

    @Test
    fun unpaidAccountStopsAtTheUnitCheckWithoutRecording() {
        start()
        app.signInWithUnits(0)
        speak("Привет", "ru")
        // With zero units a short 300 ms hold is enough, because the unit check stops the flow
        // before any recording and leaves no result.
        app.holdMicrophone(300)
        assertEquals("Юниты закончились. Откройте профиль для пополнения", app.viewModel.ui.value.error)
        assertEquals(null, app.viewModel.ui.value.current)
    }

    @Test
    fun withoutMicrophonePermissionTheAppAsksAndStaysUsable() {
        app.saveAccessToken()
        app.launch()
        app.signInWithUnits(5)
        // RECORD_AUDIO is never granted here, so holding the microphone must not start recording,
        // and typing still translates.
        app.holdMicrophone(300)
        assertEquals(false, app.viewModel.ui.value.recording)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Привет")
        app.waitForText("你好")
    }

    @Test
    fun phraseInNeitherLanguageIsRefused() {
        start()
        app.signInWithUnits(5)
        app.viewModel.setRealtimeVoice(false)
        val pcm = Speech.synthesizeWith("en", "good morning everyone", 16_000)
        Host.microphone(File.createTempFile("speech", ".wav").apply { writeBytes(Speech.wav(pcm, 16_000)); deleteOnExit() })
        // Uses the same duration formula as speak, plus the 600 ms margin.
        app.holdMicrophone(pcm.size * 1000L / 32_000 + 600)
        app.waitFor("refusal") { app.viewModel.ui.value.error.startsWith("Поддерживаются только русский и китайский языки") }
    }
}
