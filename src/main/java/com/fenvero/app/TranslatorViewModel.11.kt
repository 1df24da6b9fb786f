package com.fenvero.app

import android.app.Application
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TranslatorViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SecureSettings(application)
    internal val offline = OfflineTranslator(application)
    internal val recorder = AudioCapture(application)
    private val offlineSpeech = OnDeviceSpeech(application)
    private val networkManager = application.getSystemService(ConnectivityManager::class.java)

    internal val _ui = MutableStateFlow(TranslatorUiState())

    private var live: LiveTranslator? = null
    /**
     * Sessions still finishing are held here so onCleared can cancel them as well as live.
     */
    private val finishingSessions = mutableSetOf<LiveTranslator>()
    private var healthJob: Job? = null
    internal var offlineDownloadJob: Job? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {}
    private var networkCallbackRegistered = false
    internal var lastModern: ModernInterpreter? = null
    private var lastStreamedSpeaker: LiveTranslator? = null
    internal var verifiedTranscription: ModernInterpreter? = null
    internal var finalAudioFiles: List<File> = emptyList()

    internal fun present(
        result: TranslationResult,
        fromVoice: Boolean = false,
        streamedAudio: Boolean = false,
    ) {
        // The result is stored before history() is read, so the refreshed history already includes
        // it.
        settings.add(result)
        // Any engine name not starting with "openai" is reported as an offline translation.
        // translationSerial rises on every call, so an identical result still counts as new.
        // voiceResultSerial rises only for voice input, and original playback is flagged only when
        // that voice input was also streamed.
        _ui.value = _ui.value.copy(
            result = result,
            history = settings.history(),
            streamingMessage = "",
            infoMessage = if (result.engine.startsWith("openai")) {
                "Перевод готов"
            } else {
                "Переведено без интернета"
            },
            errorMessage = "",
            transcriptionIssue = null,
            streamedOriginalPlayback = fromVoice && streamedAudio,
            translationSerial = _ui.value.translationSerial + 1,
            voiceResultSerial = _ui.value.voiceResultSerial + if (fromVoice) 1 else 0,
        )
    }

    /** Checks the streamed result against the full recording on the IO dispatcher. */
    private fun compareFullRecording(
        fileBytes: ByteArray,
        streamedResult: TranslationResult?,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            compareFullRecordingWork(fileBytes, this@TranslatorViewModel, streamedResult)
        }
    }

    override fun onCleared() {
        // Unregistering is tried only when the flag records a registration.
        if (networkCallbackRegistered) {
            // A failure to unregister is ignored so the rest of the cleanup still runs.
            try {
                networkManager.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {
            }
            networkCallbackRegistered = false
        }
        stopFinalOutput()
        verifiedTranscription?.cancel()
        lastModern?.cancel()
        finalAudioFiles.forEach { it.delete() }
        healthJob?.cancel()
        discardPreparation()
        offlineDownloadJob?.cancel()
        live?.cancel()
        // Each finishing session is cancelled, then the set is emptied.
        finishingSessions.forEach { it.cancel() }
        finishingSessions.clear()
        lastStreamedSpeaker?.mutePlayback()
        offlineSpeech.close()
        recorder.cancel()
        offline.close()
        super.onCleared()
    }
}
