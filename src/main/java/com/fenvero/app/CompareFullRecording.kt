package com.fenvero.app

import android.os.SystemClock
import android.util.Log

import java.util.concurrent.CancellationException

/**
 * Diagnostic only: it sends the whole recording again and logs just counts, never the text.
 */
private suspend fun TranslatorViewModel.compareFullRecording(wav: ByteArray, streamed: TranslationResult) {
    val started = SystemClock.elapsedRealtime()
    Log.i("RUZH_STREAM", "diagnostic_full_recording_started wav_bytes=${wav.size}")
    try {
        val whole = api.voice(wav)
        Log.i(
            "RUZH_STREAM",
            buildString {
                append("diagnostic_full_recording_completed ")
                append("elapsed_ms=").append(SystemClock.elapsedRealtime() - started)
                append(" streamed_chars=").append(streamed.sourceText.length)
                append(" whole_chars=").append(whole.sourceText.length)
                append(" streamed_han=").append(streamed.sourceText.countHan())
                append(" whole_han=").append(whole.sourceText.countHan())
                append(" streamed_latin=").append(streamed.sourceText.countLatin())
                append(" whole_latin=").append(whole.sourceText.countLatin())
                append(" streamed_translation_chars=").append(streamed.translatedText.length)
                append(" whole_translation_chars=").append(whole.translatedText.length)
            },
        )
    } catch (error: Exception) {
        // Rethrows cancellation so the coroutine still stops. Any other failure is logged by class
        // name only.
        if (error is CancellationException) throw error
        Log.i("RUZH_STREAM", "diagnostic_full_recording_failed category=${error.javaClass.simpleName}")
    }
}

// CJK unified ideographs (incl. extension A) and compatibility ideographs.
private fun String.countHan(): Int = count { it in '\u3400'..'\u9fff' || it in '\uF900'..'\uFAFF' }

/**
 * Only ASCII letters are counted. Accented Latin letters are not.
 */
private fun String.countLatin(): Int = count { it in 'a'..'z' || it in 'A'..'Z' }
