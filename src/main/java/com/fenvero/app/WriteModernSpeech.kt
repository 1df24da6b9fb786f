package com.fenvero.app

import java.io.File
import java.util.UUID

internal fun TranslatorViewModel.writeModernSpeech(pcm: ByteArray): File {
        val directory = File(application.cacheDir, "voice").apply { mkdirs() }
        // The modern_ prefix keeps these clips apart from typed clips in the shared directory.
        return File(directory, "modern_${UUID.randomUUID()}.wav").also {
            it.writeBytes(FinalSpeechAudio.wav(pcm))
        }
    }
