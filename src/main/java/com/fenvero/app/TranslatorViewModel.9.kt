package com.fenvero.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TranslatorViewModel(
    application: Application
) : AndroidViewModel(application) {
    lateinit var api: TranslationApi
    private lateinit var settings: SecureSettings
    var finalAudioResult: TranslationResult? = null
    var lastModern: ModernInterpreter? = null
    var verifiedTranscription: ModernInterpreter? = null
    var recordingVerified = false
    private var lastStreamedTranslation: TranslationResult? = null
    private var lastStreamedSpeaker: LiveTranslator? = null
    private var recordingOffline = false
    private var verifiedRecordingGeneration = 0L
    private var preparedTranscription: ModernInterpreter? = null
    private var preparedLive: LiveTranslator? = null
    private var preparationExpiry: Job? = null
    private var live: LiveTranslator? = null
    private lateinit var finishingSessions: MutableSet<LiveTranslator>
    lateinit var recorder: AudioCapture
    private lateinit var offlineSpeech: OnDeviceSpeech
    var finalGeneration = 0L
    var finalAudioFiles: List<File> = emptyList()
    lateinit var _ui: MutableStateFlow<TranslatorUiState>

    fun translateFile(uri: Uri) {
        // Ignored while another job or a recording is active.
        if (_ui.value.busy || _ui.value.recording) return
        if (!api.onlineAvailable()) {
            val notice =
                "Для перевода изображений и документов проверьте подключение к интернету"
            _ui.value = _ui.value.copy(status = notice)
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                busy = true,
                activity = "Читаем и переводим файл…",
                status = ""
            )
            try {
                val result = validateTranslation(api.media(uri))
                present(result)
            } catch (error: Exception) {
                _ui.value = _ui.value.copy(
                    status = error.message ?: "Файл не переведён"
                )
            } finally {
                // Runs on success and failure alike, so a failed file never leaves the screen
                // busy.
                _ui.value = _ui.value.copy(busy = false)
            }
        }
    }

    private fun acceptVoiceStart(): Boolean {
        val current = _ui.value
        // && binds tighter than ||, so busy blocks a start only when it is not the finishing
        // phase, and an active recording always blocks it.
        if (current.busy && !current.voiceFinishing || current.recording) return false
        if (current.voiceFinishing) {
            // A new turn while the previous answer is still finishing mutes the old session and
            // keeps it aside so it can finish in the background.
            live?.let {
                it.mutePlayback()
                finishingSessions += it
            }
            live = null
            _ui.value = _ui.value.copy(
                busy = false,
                voiceFinishing = false
            )
        }
        return true
    }

    fun startRecording(faceMode: Boolean = false) {
        if (!api.onlineAvailable()) {
            _ui.value = _ui.value.copy(
                status = "Для голосового перевода подключитесь к интернету"
            )
            return
        }
        // A balance of zero or below refuses the start before any previous session or file is
        // touched.
        if (_ui.value.account.balanceUnits <= 0) {
            _ui.value = _ui.value.copy(
                status = "Юниты закончились. Откройте профиль для пополнения"
            )
            return
        }
        // acceptVoiceStart has side effects (it mutes and sets aside a finishing session), so it
        // runs only after the connectivity and balance checks have passed.
        if (!acceptVoiceStart()) return
        try {
            // Everything left from the previous turn is stopped or cleared before this turn
            // begins, including its saved audio files, so old output cannot play or show over the
            // new one.
            stopFinalOutput()
            verifiedTranscription?.cancel()
            verifiedTranscription = null
            lastModern?.cancel()
            lastModern = null
            finalAudioFiles.forEach { it.delete() }; finalAudioFiles = emptyList()
            finalAudioResult = null
            lastStreamedSpeaker?.mutePlayback()
            lastStreamedSpeaker = null
            lastStreamedTranslation = null
            _ui.value = _ui.value.copy(
                result = null,
                recordingLevel = 0f,
                hypothesis = "",
                status = "",
                realtimeCaption = null,
                replayAvailable = false
            )
            // Connectivity is read again after the cleanup. If it now reports offline, the turn
            // uses on-device recognition instead of failing.
            recordingOffline = !api.onlineAvailable()
            if (recordingOffline) {
                // The offline path uses no prepared session, so any held preparation is released
                // here.
                discardPreparation()
                offlineSpeech.start()
                _ui.value = _ui.value.copy(
                    recording = true,
                    hypothesis = "",
                    activity = "Слушаю · автономное распознавание",
                    status = "",
                    realtimeCaption = null
                )
                return
            }
            if (settings.verifiedVoiceMode) {
                val prepared = preparedTranscription
                preparedTranscription = null
                // The prepared session has been taken, so its expiry timer must not cancel it
                // later.
                preparationExpiry?.cancel(); preparationExpiry = null
                // Verified mode does not use the realtime prepared session. Cancel any duplicate
                // instead of silently retaining a second live connection.
                preparedLive?.cancel(); preparedLive = null
                recordingVerified = true
                verifiedRecordingGeneration = finalGeneration
                val generationAtStart = finalGeneration
                val reusePrepared = prepared?.canUse() == true
                val transcription = if (reusePrepared) prepared!! else {
                    prepared?.cancel()
                    createVerifiedSession()
                }
                verifiedTranscription = transcription
                // Without auto-speak the new session's voice output is muted from the start.
                if (!_ui.value.autoSpeakAfterVoice) transcription.mutePlayback()
                try {
                    recorder.start(
                        sampleRate = 24_000,
                        onAudio = transcription::append,
                        onLevel = { level ->
                            viewModelScope.launch {
                                // The callback may fire after this recording has ended or a newer
                                // one has begun. The captured generation and the verified flag
                                // keep stale level updates out of the UI.
                                if (recordingVerified && verifiedRecordingGeneration == generationAtStart) {
                                    _ui.value = _ui.value.copy(recordingLevel = level)
                                }
                            }
                        }
                    )
                } catch (error: Exception) {
                    transcription.cancel()
                    verifiedTranscription = null
                    recordingVerified = false
                    throw error
                }
                _ui.value = _ui.value.copy(
                    recording = true,
                    hypothesis = "",
                    activity = "Слушаю · голосовой перевод после отпускания",
                    status = "",
                    realtimeCaption = null
                )
                // A reused prepared session is not started again. Only a session created just
                // above is started, and only after the recorder is running.
                if (!reusePrepared) transcription.start()
                return
            }
            recordingVerified = false
            if (settings.realtimeVoice) {
                val buffered = VoiceDeliveryPolicy.useBufferedRealtimeAudio(
                    _ui.value.autoSpeakAfterVoice,
                    faceMode,
                    _ui.value.autoSpeakFaceMode,
                    _ui.value.preferMaleVoice
                )
                val prepared = preparedLive
                preparedLive = null
                // Same as above: the taken session must not be expired by the pending timer.
                preparationExpiry?.cancel(); preparationExpiry = null
                val executor = if (prepared?.canStartPrepared() == true) prepared else {
                    prepared?.cancel()
                    createLiveSession()
                }
                try {
                    live = executor
                    _ui.value = _ui.value.copy(
                        recording = true,
                        hypothesis = "",
                        activity = "Распознаём речь по мере произнесения…",
                        status = "",
                        realtimeCaption = RealtimeCaption()
                    )
                    executor.begin(buffered)
                    return
                } catch (error: Exception) {
                    live = null
                    executor.cancel()
                }
            }
            startBufferedRecorder()
            _ui.value = _ui.value.copy(
                recording = true,
                hypothesis = "",
                activity = "Слушаю · перевод после окончания записи",
                status = "",
                realtimeCaption = null
            )
        } catch (error: Exception) {
            _ui.value = _ui.value.copy(
                recording = false,
                status = error.message ?: "Микрофон недоступен"
            )
        }
    }
}
