package com.fenvero.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun TranslatorViewModel.abortVerifiedSession(interpreter: ModernInterpreter, message: String) {
    // The interpreter and the recorder are both stopped before the state is cleared.
    interpreter.cancel()
    recorder.cancel()
    withContext(Dispatchers.Main.immediate) {
        _ui.value = _ui.value.copy(
            listening = false,
            voiceBusy = false,
            voiceLiveActive = false,
            voiceLevel = 0f,
            liveTranscript = "",
            statusText = "Голосовая сессия завершена",
            errorText = message,
            voiceFinalizing = false,
            voiceVerifying = false,
            modernVoicePhase = null,
        )
        // Runs after the state is cleared, so the next voice setup starts clean.
        prepareNextVoice()
    }
}
