package com.fenvero.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TranslatorViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SecureSettings(application)
    private val api = TranslationApi(application)
    private val finalPlayer = FinalVoicePlayer(application).apply { speed = settings.translationSpeechSpeed }
    private val preparationRetry = PreparationRetry()
    private val _ui = MutableStateFlow(TranslatorUiState(verifiedVoiceMode = settings.verifiedVoiceMode, faceMode = settings.faceMode, faceAutoSpeak = settings.autoSpeakFaceMode, autoSpeakAfterVoice = settings.autoSpeakAfterVoice, preferMaleVoice = settings.preferMaleVoice, speechSpeed = settings.translationSpeechSpeed, translationFontSizeSp = settings.translationFontSizeSp))

    private var modernOutput: ModernInterpreter? = null
    private var lastModern: ModernInterpreter? = null
    private var verifiedTranscription: ModernInterpreter? = null
    private var finalAudioResult: TranslationResult? = null
    private var finalAudioFiles: List<File> = emptyList()

    private var preparedLive: LiveTranslator? = null
    private var preparedTranscription: ModernInterpreter? = null
    private var preparedTextSpeech: ModernInterpreter? = null
    private var preparedTextSpeechResult: TranslationResult? = null
    private var preparedTextSpeechRequested = false
    private var preparedTextSpeechJob: Job? = null
    private var finalGeneration = 0L
    private var finalSpeechJob: Job? = null
    private var foreground = false
    private var voiceScreenActive = false
    private var preparationExpiry: Job? = null

    private fun prepareNextVoice() {
        // Preparing a session is skipped unless the account is signed in with a positive balance.
        if (!_ui.value.account.signedIn || _ui.value.account.balanceUnits <= 0L) return
        if (!foreground || _ui.value.recording || _ui.value.busy || !api.onlineAvailable()) return
        // The retry gate throttles repeated preparation attempts by elapsed realtime.
        if (!preparationRetry.canAttempt(SystemClock.elapsedRealtime())) return
        if (settings.verifiedVoiceMode) {
            // A prepared transcription session that is still usable is kept rather than rebuilt.
            if (preparedTranscription?.canUse() == true) return
            discardPreparation()
            val session = createVerifiedSession()
            preparedTranscription = session
            session.start()
            // A prepared session that stays unused is replaced with a fresh one.
            preparationExpiry = viewModelScope.launch {
                delay(90_000L)
                // Identity check: the timer acts only if this exact session is still the prepared
                // one, so an older timer never discards a newer session.
                if (preparedTranscription === session) {
                    discardPreparation()
                    prepareNextVoice()
                }
            }
            return
        }
        if (!settings.realtimeVoice) return
        // A prepared live session that can still start is reused as is.
        if (preparedLive?.canStartPrepared() == true) return
        discardPreparation()
        val session = createLiveSession()
        preparedLive = session
        session.prepare()
        preparationExpiry = viewModelScope.launch {
            delay(120_000L)
            if (preparedLive === session) {
                discardPreparation()
                prepareNextVoice()
            }
        }
    }

    fun setFaceMode(enabled: Boolean) {
        settings.faceMode = enabled
        _ui.value = _ui.value.copy(faceMode = enabled)
    }

    fun setFaceAutoSpeak(enabled: Boolean) {
        settings.autoSpeakFaceMode = enabled
        _ui.value = _ui.value.copy(faceAutoSpeak = enabled)
    }

    fun setAutoSpeakAfterVoice(enabled: Boolean) {
        settings.autoSpeakAfterVoice = enabled
        _ui.value = _ui.value.copy(autoSpeakAfterVoice = enabled)
    }

    fun setPreferMaleVoice(enabled: Boolean) {
        settings.preferMaleVoice = enabled
        _ui.value = _ui.value.copy(preferMaleVoice = enabled)
    }

    fun setTranslationSpeechSpeed(speed: Float) {
        // Clamped to 0.8–1.5, so a request of 2.0 is stored as 1.5. The same value goes to
        // settings, the shared playback speed and the final player so they stay in step.
        val safe = speed.coerceIn(0.8f, 1.5f)
        settings.translationSpeechSpeed = safe
        VoicePlayback.selectedSpeed = safe
        finalPlayer.speed = safe
        _ui.value = _ui.value.copy(speechSpeed = safe)
    }

    fun setTranslationFontSize(sp: Int) {
        // Clamped to 12–20 sp, so 24 becomes 20.
        val safe = sp.coerceIn(12, 20)
        settings.translationFontSizeSp = safe
        _ui.value = _ui.value.copy(translationFontSizeSp = safe)
    }

    fun dismissError() {
        _ui.value = _ui.value.copy(error = "")
    }

    fun setVerifiedVoiceMode(enabled: Boolean) {
        // Ignored while recording or busy so the mode cannot change under an active session.
        if (_ui.value.recording || _ui.value.busy) return
        settings.verifiedVoiceMode = enabled
        _ui.value = _ui.value.copy(verifiedVoiceMode = enabled)
        // The prepared session belongs to the old mode, so it is dropped before preparing one for
        // the new mode.
        discardPreparation()
        prepareNextVoice()
    }

    private fun stopFinalOutput(preservePreparedTextSpeech: Boolean = false) {
        // Prepared text speech survives only when the caller is about to play it.
        if (!preservePreparedTextSpeech) cancelPreparedTextSpeech()
        // Invalidates callbacks of any output that is still running.
        finalGeneration += 1L
        finalSpeechJob?.cancel()
        api.cancelFinalSpeech()
        finalPlayer.stop()
        modernOutput?.cancel()
        modernOutput = null
        verifiedTranscription?.mutePlayback()
        lastModern?.mutePlayback()
        _ui.value = _ui.value.copy(loadingSpeech = false, speaking = false)
    }

    private fun playFinalFile(files: List<File>, generation: Long) {
        // Playback is skipped if a newer output started or the voice screen is gone.
        if (generation != finalGeneration || !voiceScreenActive) return
        finalPlayer.play(
            files,
            {
                // Each callback rechecks the generation so a stopped playback cannot overwrite the
                // state of a newer one.
                if (generation == finalGeneration) {
                    // Locale.ROOT keeps the decimal point independent of device locale, so 1.5
                    // shows as "1.5".
                    val speed = "%.1f".format(Locale.ROOT, VoicePlayback.speedFor(null))
                    _ui.value = _ui.value.copy(status = "Озвучиваю полный перевод · ${speed}×", speaking = true, canReplay = true)
                }
            },
            {
                if (generation == finalGeneration) {
                    _ui.value = _ui.value.copy(status = "Перевод завершён", speaking = false)
                }
            },
            {
                if (generation == finalGeneration) {
                    _ui.value = _ui.value.copy(error = "Текст готов, но аудио не воспроизвелось", speaking = false)
                }
            },
            speed = VoicePlayback.speedFor(null)
        )
    }

    private suspend fun cacheModernAudio(session: ModernInterpreter, result: TranslationResult, generation: Long) {
        val pcm = session.completedPcm()
        val file = withContext(Dispatchers.IO) {
            File(getApplication<Application>().cacheDir, "voice").apply { mkdirs() }
                .let { File(it, "modern_${UUID.randomUUID()}.wav") }.also { it.writeBytes(FinalSpeechAudio.wav(pcm)) }
        }
        // The audio belongs to an output that has since been replaced.
        if (generation != finalGeneration) { file.delete(); return }
        // Only one cached file is kept; earlier ones are deleted before the new one is recorded.
        finalAudioFiles.forEach { it.delete() }
        finalAudioFiles = listOf(file)
        finalAudioResult = result
    }

    fun requestFinalSpeech(result: TranslationResult) {
        val buffered = preparedTextSpeech
        if (sameSpeech(preparedTextSpeechResult, result) && preparedTextSpeechJob?.isActive == true && voiceScreenActive) {
            // The prepared text speech is preserved because this branch hands its buffered audio
            // to playback.
            stopFinalOutput(preservePreparedTextSpeech = true)
            preparedTextSpeechRequested = true
            _ui.value = _ui.value.copy(loadingSpeech = true)
            buffered?.releasePlayback()
            return
        }
        // Anything other than the matching, still-running prepared speech on the active voice
        // screen is reported instead of played.
        _ui.value = _ui.value.copy(error = "Повтор доступен для сохранённой озвучки последней фразы")
    }

}
