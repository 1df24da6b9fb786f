package com.fenvero.app

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TranslatorViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SecureSettings(application)
    internal val api = TranslationApi(application)
    private val offlineSpeech = OnDeviceSpeech(application)
    private var diagnosticComparisonPending = false
    internal val _ui = MutableStateFlow(TranslatorUiState())
    private val finishingSessions = mutableSetOf<LiveTranslator>()
    private var live: LiveTranslator? = null
    private var recordingOffline = false
    internal var recordingVerified = false
    private var lastStreamedSpeaker: LiveTranslator? = null
    private var lastStreamedTranslation: TranslationResult? = null

    fun stopRecording() {
        // A repeated stop while not recording is ignored.
        if (!_ui.value.recording) return
        _ui.value = _ui.value.copy(
            recording = false,
            status = "Дослушиваем перевод…"
        )
        // The verified path returns before playback is released.
        if (recordingVerified) {
            finishVerifiedRecording()
            return
        }
        live?.releasePlayback()
        if (recordingOffline) {
            offlineSpeech.stop()
            return
        }
        val session = live
        if (session != null) {
            viewModelScope.launch {
                // Shows the result while the session is still current; otherwise only stores it in history.
                fun commitVoice(active: LiveTranslator, result: TranslationResult, fromStream: Boolean) {
                    // After any suspension a newer recording may have replaced live. A stale
                    // session's result then goes to history only and must not overwrite the
                    // current screen.
                    if (live === active) {
                        present(result, true, fromStream)
                    } else {
                        settings.add(result)
                        _ui.value = _ui.value.copy(history = settings.history())
                    }
                }

                _ui.value = _ui.value.copy(processing = true, error = "")
                try {
                    val result = session.finish {
                        if (live === session) {
                            _ui.value = _ui.value.copy(voiceSpeaking = true)
                        }
                    }
                    if (live === session) {
                        // A missing result or an audio overrun means the streamed translation is
                        // incomplete, so the whole recording is translated again instead.
                        if (result == null || session.hasAudioOverrun()) {
                            // When the language changed mid-recording, the full WAV is not
                            // retried. Partial playback is stopped and the user is asked to
                            // repeat.
                            if (session.hasLanguageSwitches()) {
                                session.stopPartialPlaybackAndCheckAudible()
                                throw IllegalStateException(
                                    "Язык сменился, но перевод не завершился. " +
                                        "Проверьте связь и повторите последние фразы"
                                )
                            }
                            val languagesUnsupported = withContext(Dispatchers.IO) {
                                session.languageUnsupported()
                            }
                            if (languagesUnsupported) {
                                throw IllegalStateException(
                                    "Поддерживаются только русский и китайский языки. " +
                                        "Произнесите фразу по-русски или по-китайски"
                                )
                            }
                            val wav = session.recordedWav()
                                ?: throw IllegalStateException(
                                    "Запись оборвалась или слишком длинная. " +
                                        "Перевод неполный — повторите фразу"
                                )
                            // This flag is passed as fromStream. It also selects the status asking
                            // the user to tap the speaker for voicing.
                            val fallbackSecurityReset =
                                session.stopPartialPlaybackAndCheckAudible()
                            // The session may have been replaced while playback was stopping. A
                            // stale session exits here without touching the UI.
                            if (live !== session) return@launch
                            if (!api.onlineAvailable()) {
                                throw IllegalStateException(
                                    "Соединение пропало. Запись не переведена — проверьте интернет"
                                )
                            }
                            if (live === session) {
                                _ui.value = _ui.value.copy(
                                    status = "Восстанавливаем перевод из полной записи"
                                )
                            }
                            val fallbackStartedAt = SystemClock.elapsedRealtime()
                            Log.i("RUZH_STREAM", "voice_fallback_started wav_bytes=${wav.size}")
                            val recovered = validateVoiceTranslation(api.voice(wav))
                            if (live !== session) return@launch
                            Log.i(
                                "RUZH_STREAM",
                                "voice_fallback_completed elapsed_ms=${
                                    SystemClock.elapsedRealtime() - fallbackStartedAt
                                } source_chars=${recovered.sourceText.length} translated_chars=${recovered.translatedText.length}"
                            )
                            commitVoice(session, recovered, fromStream = fallbackSecurityReset)
                            if (live !== session) return@launch
                            _ui.value = _ui.value.copy(
                                status = if (fallbackSecurityReset)
                                    "Связь прерывалась. Полный перевод восстановлен — нажмите рупор для озвучки"
                                else
                                    "Перевод восстановлен по полной записи"
                            )
                            return@launch
                        }
                        // Timings are recorded only on the streamed success path, never after a
                        // fallback or an error.
                        val timings = _ui.value.liveCaption
                        settings.recordRealtimeTiming(
                            timings?.firstSourceMs,
                            timings?.firstTranslationMs,
                            timings?.firstVoiceMs
                        )
                        val validated = validateVoiceTranslation(result)
                        commitVoice(session, validated, fromStream = session.hasStreamedVoice())
                        // The comparison runs once. The flag is cleared only when a WAV exists, so
                        // a session without one leaves it pending for the next.
                        if (diagnosticComparisonPending) {
                            session.recordedWav()?.let {
                                diagnosticComparisonPending = false
                                compareFullRecording(it, result)
                            }
                        }
                    }
                } catch (error: Exception) {
                    // Coroutine cancellation has to propagate. Reporting it as a translation error
                    // would show a message for a scope that is being torn down.
                    if (error is CancellationException) throw error
                    if (live === session) {
                        _ui.value = _ui.value.copy(
                            error = error.message ?: "Голосовой перевод не получен"
                        )
                    }
                } finally {
                    // The session leaves finishingSessions on every outcome, including errors and
                    // early returns.
                    finishingSessions.remove(session)
                    // This is captured before live is cleared, and only for a confirmed session
                    // whose voice was streamed.
                    if (live === session && session.wasConfirmed() && session.hasStreamedVoice()) {
                        lastStreamedSpeaker = session
                        lastStreamedTranslation = _ui.value.current
                    }
                    // Only the current session resets live and the UI. A replaced session leaves
                    // the newer one's state alone.
                    if (live === session) {
                        live = null
                        _ui.value = _ui.value.copy(
                            processing = false,
                            voiceSpeaking = false,
                            liveCaption = null,
                            realtimeTimingSummary = settings.realtimeTimingSummary()
                        )
                        prepareNextVoice()
                    }
                }
            }
            return
        }
        // Without a live session, the plain recorder's WAV is sent whole. Any failure adds a hint
        // about offline mode.
        viewModelScope.launch {
            _ui.value = _ui.value.copy(processing = true, error = "")
            try {
                val wav = withContext(Dispatchers.IO) {
                    recorder.stop()
                }
                present(validateVoiceTranslation(api.voice(wav)), true)
            } catch (error: Exception) {
                _ui.value = _ui.value.copy(
                    error = (error.message ?: "Сервис речи недоступен") +
                        ". Для офлайн-речи включите автономный режим и повторите фразу."
                )
            } finally {
                // Processing is cleared whether the request succeeded or failed.
                _ui.value = _ui.value.copy(processing = false)
            }
        }
    }

}
