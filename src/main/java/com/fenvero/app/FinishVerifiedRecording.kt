package com.fenvero.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun TranslatorViewModel.finishVerifiedRecording(
    session: ModernInterpreter,
    generation: Long,
) {
    try {
        try {
            withContext(Dispatchers.IO) { recorder.stop() }
            session.releasePlayback()
            // Reference identity: once another session has taken over, this one stops touching the
            // UI.
            if (verifiedTranscription === session) {
                _ui.value = _ui.value.copy(recording = false, busy = true)
            }
            val result = session.finish()
            if (verifiedTranscription === session) {
                present(result, updateStatus = true, playAudio = true)
                cacheModernAudio(session, result, generation)
                // The previous session is cancelled before being replaced, so only one is kept.
                lastModern?.cancel()
                lastModern = session
                _ui.value = _ui.value.copy(status = "Перевод готов", awaitingTranslation = false)
            } else {
                session.cancel()
            }
        } catch (error: Exception) {
            session.cancel()
            // The session is cancelled first, then cancellation propagates instead of showing as
            // an error.
            if (error is CancellationException) throw error
            if (verifiedTranscription === session) {
                _ui.value = _ui.value.copy(
                    error = error.message ?: "Перевод прервался"
                )
            }
        }
    } finally {
        // Only the session still holding the slot clears it and prepares the next voice.
        if (verifiedTranscription === session) {
            verifiedTranscription = null
            _ui.value = _ui.value.copy(
                recording = false,
                busy = false,
            )
            refreshCustomerAccount()
            prepareNextVoice()
        }
    }
}
