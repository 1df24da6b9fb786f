package com.fenvero.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TranslatorViewModel(application: Application) : AndroidViewModel(application) {
    private var accountGeneration = 0L
    private var backgroundDisconnectJob: Job? = null
    private var diagnosticComparisonPending = false
    private var finalAudioResult: TranslationResult? = null
    private var finalGeneration = 0L
    private var finalSpeechJob: Job? = null
    private var foreground = false
    private var gatewayLatencyMs: Long? = null
    private var healthJob: Job? = null
    private var lastModern: ModernInterpreter? = null
    private var lastStreamedSpeaker: LiveTranslator? = null
    private var lastStreamedTranslation: TranslationResult? = null
    private var live: LiveTranslator? = null
    private var modernOutput: ModernInterpreter? = null
    private var offlineDownloadGeneration = 0L
    private var offlineDownloadJob: Job? = null
    private var preparationExpiry: Job? = null
    private var preparedLive: LiveTranslator? = null
    private var preparedTextSpeech: ModernInterpreter? = null
    private var preparedTextSpeechGeneration = 0L
    private var preparedTextSpeechJob: Job? = null
    private var preparedTextSpeechRequested = false
    private var preparedTextSpeechResult: TranslationResult? = null
    private var preparedTranscription: ModernInterpreter? = null
    private var realtimeFailed = false
    private var realtimeReady = false
    private var recordingOffline = false
    private var recordingVerified = false
    private var savedTextResultTime: Long? = null
    private var transportMaintenanceJob: Job? = null
    private var verifiedRecordingGeneration = 0L
    private var verifiedTranscription: ModernInterpreter? = null
    private val settings = SecureSettings(application)
    private val customer = CustomerAccount(application, settings)
    private val api = TranslationApi(application, settings)
    private val offline = OfflineTranslator()
    private val recorder = AudioCapture()
    private val finalPlayer = FinalVoicePlayer()
    private var finalAudioFiles: List<File> = emptyList()
    private val finishingSessions = mutableSetOf<LiveTranslator>()
    private var voiceScreenActive = true
    private val preparationRetry = PreparationRetry()
    /**
     * These callbacks read _ui, which is initialized further down, so they must not fire while the
     * view model is still being constructed.
     */
    private val offlineSpeech = OnDeviceSpeech(
        application,
        onTranscript = { text ->
            val source = RealtimeRouteLogic.sourceFromTranscript(text)
            _ui.value = _ui.value.copy(
                partialText = text,
                livePartialCaption = RealtimeCaption(
                    sourceCaption = text,
                    sourceLanguage = source,
                    targetLanguage = RealtimeRouteLogic.targetFromSource(source),
                    translationStatus = "Распознаём речь без интернета…"
                )
            )
        },
        onFinal = { text ->
            _ui.value = _ui.value.copy(listening = false, partialText = text)
            translate(text, forceOffline = true, fromVoice = true)
        },
        onError = { message ->
            _ui.value = _ui.value.copy(recording = false, listening = false, error = message)
        }
    )
    private val _ui = MutableStateFlow(
        TranslatorUiState(
            account = customer.savedState(),
            history = settings.history(),
            configured = settings.configured,
            offlineMode = settings.offlineOnly,
            realtimeVoice = settings.realtimeVoice,
            verifiedVoiceMode = settings.verifiedVoiceMode,
            realtimeTiming = settings.realtimeTimingSummary(),
            url = settings.url,
            realtimeFaceMode = settings.faceMode,
            autoSpeakAfterFaceTurn = settings.autoSpeakFaceMode,
            autoSpeakTranslation = settings.autoSpeakAfterVoice,
            preferMaleVoice = settings.preferMaleVoice,
            translationSpeechSpeed = settings.translationSpeechSpeed,
            translationFontSizeSp = settings.translationFontSizeSp
        )
    )
    val ui: StateFlow<TranslatorUiState> = _ui.asStateFlow()
    private val liveText = LiveTextTranslation(
        viewModelScope,
        { source ->
            val result = if (settings.offlineOnly) {
                // The offline translator runs on the IO dispatcher; the online path fails fast
                // with IOException when no connection is available.
                withContext(Dispatchers.IO) { offline.translate(source) }
            } else {
                if (!api.onlineAvailable()) {
                    throw IOException("Нет соединения")
                }
                if (settings.verifiedVoiceMode) api.finalText(source) else api.translate(source)
            }
            // Runs only after a translation succeeds; a thrown error skips both the account
            // refresh and validation.
            refreshCustomerAccount()
            validateTranslation(result)
        },
        { value -> _ui.value = _ui.value.copy(liveTranslation = value) },
        900L
    )
    private val networkManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var currentNetwork: Network? = networkManager.activeNetwork
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Callbacks arrive on a ConnectivityManager thread; launching on viewModelScope moves
            // every write of currentNetwork onto the main thread.
            viewModelScope.launch { currentNetwork = network }
        }

        override fun onLost(network: Network) {
            viewModelScope.launch {
                // Clears only when the lost network is the current one, so a late loss of an older
                // network cannot erase a newer one.
                if (currentNetwork == network) currentNetwork = null
            }
        }
    }
    private var networkCallbackRegistered = false

    init {
        refreshCustomerAccount()
        // Writes the stored speed back through the setter before VoicePlayback receives the same
        // value.
        settings.translationSpeechSpeed = settings.translationSpeechSpeed
        VoicePlayback.selectedSpeed = settings.translationSpeechSpeed
        try {
            // Registration may throw; networkCallbackRegistered then stays false, so the callback
            // is never treated as registered.
            networkManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        } catch (e: Exception) {
        }
        viewModelScope.launch {
            try {
                // Number of installed offline components; 2 means everything is ready.
                val ready = withContext(Dispatchers.IO) {
                    // Each installed component counts 1; the percentage is 50 per component, e.g.
                    // only Whisper installed gives 1 and 50%.
                    with(offline.status()) {
                        (if (libreTranslateInstalled) 1 else 0) + (if (whisperInstalled) 1 else 0)
                    }
                }
                // A download started while the status check was running owns the progress fields,
                // so the check result is dropped rather than overwriting them.
                if (!_ui.value.offlineDownloading) {
                    _ui.value = _ui.value.copy(
                        hasOfflineModels = ready == 2,
                        offlineReadyCount = ready,
                        offlineDownloadPercent = ready * 50
                    )
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Replays the saved final audio for this result, or else the audio of the last streamed
     * translation; returns false when neither is available.
     */
    fun replayOriginalVoice(result: TranslationResult): Boolean {
        // Replays only when every saved file still exists. Current output is stopped first so two
        // playbacks never overlap.
        if (sameSpeech(finalAudioResult, result) && finalAudioFiles.isNotEmpty() && finalAudioFiles.all(File::isFile)) {
            stopFinalOutput()
            playFinalFile(finalAudioFiles, finalGeneration)
            return true
        }
        // A streamed translation matches on time, target language and translated text; with no
        // saved translation the result is false.
        val sameStreamedTranslation = lastStreamedTranslation?.let { saved ->
            saved.time == result.time &&
                saved.targetLanguage == result.targetLanguage &&
                saved.translatedText == result.translatedText
        } == true
        // Only a matching translation asks the last streamed speaker to replay its audio.
        return sameStreamedTranslation && lastStreamedSpeaker?.replayTranslationAudio() == true
    }

    /**
     * Checks that the detected language of the spoken source matches the result, then validates the translation.
     */
    private suspend fun validateVoiceTranslation(result: TranslationResult): TranslationResult {
        val actual = withContext(Dispatchers.IO) {
            SupportedSpeechLanguage.detect(getApplication<Application>(), result.sourceText)
        }
        // A mismatch between the detected and reported source language rejects the result, even if
        // its translation is valid.
        if (actual != result.sourceLanguage) {
            throw IllegalStateException("Поддерживаются только русский и китайский языки. Произнесите фразу по-русски или по-китайски")
        }
        return validateTranslation(result)
    }

}
