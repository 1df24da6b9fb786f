/*
 * Ends the text-to-speech engine when its effect leaves composition.
 */
package com.fenvero.app

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

internal class TtsDisposable(private val tts: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        // Current speech stops before shutdown releases the engine.
        tts.stop()
        tts.shutdown()
    }
}
