package com.fenvero.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun TranslatorViewModel.abortLiveSession(session: LiveTranslator, message: String) {
    session.cancel()
    // The session is cancelled first. Main.immediate applies the reset without a redispatch when
    // already on the main thread.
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
        // Runs after the reset, so the next voice setup starts from a cleared state.
        prepareNextVoice()
    }
}
