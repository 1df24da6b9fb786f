package com.fenvero.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class TranslatorViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SecureSettings(application)
    private val api = TranslationApi()
    private val recorder = AudioCapture()

    private var finalGeneration = 0L
    private var verifiedTranscription: ModernInterpreter? = null
    private var recordingVerified = false
    private var verifiedRecordingGeneration = 0L
    private var offlineDownloadJob: Job? = null
    private var offlineDownloadGeneration = 0L
    private val _ui = MutableStateFlow(
        TranslatorUiState(
            configured = settings.configured,
            effectiveServerUrl = settings.url,
            realtimeVoice = settings.realtimeVoice
        )
    )

    private var preparedTextSpeech: ModernInterpreter? = null
    private var preparedTextSpeechJob: Job? = null
    private var preparedTextSpeechResult: TranslationResult? = null
    private var preparedTextSpeechGeneration = 0L
    private var preparedTextSpeechRequested = false

    private fun sameSpeech(first: TranslationResult?, second: TranslationResult): Boolean =
        first != null &&
            first.sourceText == second.sourceText &&
            first.translatedText == second.translatedText &&
            first.targetLanguage == second.targetLanguage

    /**
     * Reads the pending flag before it is reset below, so the UI is only touched when a
     * user-requested preparation was actually running.
     */
    private fun cancelPreparedTextSpeech() {
        val wasPending = preparedTextSpeechRequested
        // Bumping the generation lets any work started under the old value be recognised as stale
        // once this runs.
        preparedTextSpeechGeneration += 1L
        preparedTextSpeechJob?.cancel()
        preparedTextSpeechJob = null
        preparedTextSpeech?.cancel()
        preparedTextSpeech = null
        preparedTextSpeechResult = null
        preparedTextSpeechRequested = false
        // Only a user-requested preparation is reflected in the UI state.
        if (wasPending) {
            _ui.value = _ui.value.copy(textSpeakInProgress = false, textSpeechPreparing = false)
        }
    }

    private fun prepareTextSpeech(state: LiveTextState) {
        val result = state.result
        // A prepared result counts as current only if there is no error and its source text still
        // equals the draft, ignoring surrounding whitespace.
        val current = result != null &&
            state.error.isEmpty() &&
            result.sourceText.trim() == state.draft.trim()
        if (!current) {
            cancelPreparedTextSpeech()
        }
    }

    private fun startBufferedRecorder() {
        // Captured once at start, so every level update from this recording carries the same
        // generation even if finalGeneration changes later.
        val generation = finalGeneration
        recorder.start { level ->
            viewModelScope.launch { publishRecordingLevel(generation, level) }
        }
    }

    private fun finishVerifiedRecording() {
        // Cleared before the null check, so the verified flag is reset even when there is no
        // session to finish.
        recordingVerified = false
        val session = verifiedTranscription ?: return
        // Read before launching, so the coroutine works with the generation of this recording
        // rather than whatever the field holds when it resumes.
        val recordingGeneration = verifiedRecordingGeneration
        session.markRelease()
        _ui.value = _ui.value.copy(
            busy = true,
            recording = false,
            status = "Начинаю голосовой перевод…"
        )
        viewModelScope.launch {
            finishVerification(session, recordingGeneration)
        }
    }

    fun setRealtimeVoice(enabled: Boolean) {
        // Switching modes is ignored during recording or a busy translation.
        if (_ui.value.recording || _ui.value.busy) return
        settings.realtimeVoice = enabled
        _ui.value = _ui.value.copy(realtimeVoice = enabled)
        if (enabled) prepareNextVoice() else discardPreparation()
    }

    fun setOfflineOnly(enabled: Boolean) {
        settings.offlineOnly = enabled
        _ui.value = _ui.value.copy(
            status = if (enabled)
                "Только офлайн" else "Автоматический режим",
            offlineOnly = enabled
        )
        if (enabled) discardPreparation() else prepareNextVoice()
    }

    fun saveConfiguration(endpoint: String, token: String) {
        try {
            // A blank token is accepted only when one is already stored, which keeps the existing
            // token.
            if (token.isBlank() && !settings.hasToken) {
                throw IllegalArgumentException("Введите код доступа к серверу")
            }
            settings.save(endpoint, token)
            // Any preparation made with the old endpoint or token is dropped before the new one is
            // prepared.
            discardPreparation()
            _ui.value = _ui.value.copy(
                status = "Настройки сохранены",
                error = "",
                configured = settings.configured,
                connectionMessage = "Не проверено",
                effectiveServerUrl = settings.url
            )
            prepareNextVoice()
        } catch (exception: Exception) {
            _ui.value = _ui.value.copy(
                error = exception.message ?: "Ошибка настройки"
            )
        }
    }

    fun checkConnection() {
        val state = _ui.value
        if (state.checkingConnection || state.recording) return

        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                connectionMessage = "Проверяем существующий ключ…",
                checkingConnection = true
            )

            val result = try {
                api.diagnose()
            } catch (exception: Exception) {
                "Не удалось проверить сервер: " +
                    (exception.message ?: "ошибка сети")
            }

            _ui.value = _ui.value.copy(
                connectionMessage = result,
                checkingConnection = false
            )
        }
    }

    fun downloadOffline() {
        val state = _ui.value
        if (state.offlineDownloading || state.offlineDeleting) return
        // Each download gets a fresh generation, so a cancelled run can be told apart from the
        // current one.
        offlineDownloadGeneration += 1L
        val generation = offlineDownloadGeneration
        _ui.value = _ui.value.copy(
            status = "Подготавливаем два направления по Wi-Fi…",
            error = "",
            offlineDownloading = true
        )
        offlineDownloadJob = viewModelScope.launch {
            runOfflineDownload(generation)
        }
    }

    fun cancelOfflineDownload() {
        if (!_ui.value.offlineDownloading) return
        // Invalidates the running download's generation because cancelling the job may not stop
        // work already handed to ML Kit.
        offlineDownloadGeneration += 1L
        offlineDownloadJob?.cancel()
        offlineDownloadJob = null
        _ui.value = _ui.value.copy(
            status = "Ожидание отменено. Уже начатая загрузка ML Kit может продолжиться; для немедленной остановки отключите сеть.",
            offlineDownloading = false
        )
    }

    fun deleteOfflineModels() {
        val state = _ui.value
        if (state.offlineDownloading || state.offlineDeleting) return

        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                status = "Удаляем офлайн-модели…",
                error = "",
                offlineDeleting = true
            )
            try {
                // Model removal runs on the IO dispatcher so file work stays off the main thread.
                withContext(Dispatchers.IO) {
                    removeOfflineModels()
                }
                _ui.value = _ui.value.copy(
                    status = "Загруженные RU/中文 модели удалены",
                    offlineReady = false,
                    offlineDownloadedModels = 0,
                    offlineTotalModels = 0
                )
            } catch (exception: Exception) {
                _ui.value = _ui.value.copy(
                    error = "Не удалось удалить модели: ${exception.message}"
                )
            } finally {
                // Clears the deleting flag on both success and failure, so the guard in
                // downloadOffline and deleteOfflineModels does not stay blocked.
                _ui.value = _ui.value.copy(offlineDeleting = false)
            }
        }
    }

}
