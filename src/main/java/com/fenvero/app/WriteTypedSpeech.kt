package com.fenvero.app

import java.io.File
import java.util.UUID

internal fun TranslatorViewModel.writeTypedSpeech(pcm: ByteArray): File {
        val directory = File(application.cacheDir, "voice").apply { mkdirs() }
        // A random UUID name keeps each typed clip from overwriting an earlier one.
        return File(directory, "typed_${UUID.randomUUID()}.wav").also {
            it.writeBytes(FinalSpeechAudio.wav(pcm))
        }
    }
