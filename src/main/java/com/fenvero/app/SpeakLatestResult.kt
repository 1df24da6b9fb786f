/*
 * Speaks the current translation with system text-to-speech at most once per translation serial,
 * tracking progress in two counters held in caller-owned state. A voice serial newer than the last
 * one seen marks the result as a fresh voice translation for the delivery policy. Both counters
 * are advanced at the end whether or not anything was spoken.
 */
package com.fenvero.app

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun speakLatestResult(
    faceActive: Boolean,
    state: State<TranslatorUiState>,
    spokenSerial: MutableLongState,
    spokenVoiceSerial: MutableLongState,
    tab: MutableState<Tab>,
    context: Context,
    tts: TextToSpeech,
    ttsReady: MutableState<Boolean>
) {
    // Озвучиваем только результаты, которые ещё не были озвучены.
    if (state.value.translationSerial <= spokenSerial.longValue) return
    // For example, voiceResultSerial 5 with spokenVoiceSerial 4 gives true, while equal values
    // give false.
    val newVoice = state.value.voiceResultSerial > spokenVoiceSerial.longValue
    // Политика решает, нужен ли системный TTS для этого результата.
    if (VoiceDeliveryPolicy.shouldSpeakSystemTts(
            newVoiceTranslation = newVoice,
            streamedAudioUsed = state.value.streamedAudioUsed,
            autoSpeak = state.value.autoSpeakAfterVoice,
            faceMode = faceActive,
            faceAutoSpeak = state.value.autoSpeakFaceMode,
            engine = state.value.current?.engine
        )
    ) {
        // Even when the policy allows speech, it happens only on the Translate tab and never for
        // the two listed engines.
        if (tab.value == Tab.Translate && state.value.current?.engine !in setOf("openai_verified", "openai_realtime_2_1")) {
            state.value.current?.let { speak(context, tts, ttsReady, state, it) }
        }
    }
    // Записываем в tracker (даже если озвучка не сработала), чтобы не повторяться.
    spokenSerial.longValue = state.value.translationSerial
    spokenVoiceSerial.longValue = state.value.voiceResultSerial
}
