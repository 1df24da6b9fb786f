/*
 * Runs the state and control flow of a Russian/Chinese translator screen: typed, spoken, photo,
 * document and file translation, plus the customer account, connection health and offline models.
 * It publishes everything through one TranslatorUiState flow, and every action replaces _ui.value
 * with an edited copy. Voice input takes one of four routes chosen in startRecording: a verified
 * ModernInterpreter session, a realtime LiveTranslator session, on-device recognition, or a
 * buffered recording sent whole. stopRecording or finishVerification then closes the route that
 * was taken. prepareNextVoice opens sessions in advance. Callbacks from replaced sessions or
 * outputs are dropped by identity checks and by counters (accountGeneration, finalGeneration,
 * offlineDownloadGeneration) captured when the work starts.
 */
package com.fenvero.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Extends AndroidViewModel so getApplication() supplies the context used for language detection,
 * the voice cache and session construction. The mutable fields below are read and written from
 * viewModelScope coroutines and from session callbacks, and most guards compare them by identity.
 */
class TranslatorViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Incremented by loginCustomer and logoutCustomer. Login, refresh and redeem capture it when
     * they start and drop their result if it has changed, so a logout during a request cannot
     * bring back the old account.
     */
    private var accountGeneration = 0L
    /**
     * One-minute timer started when the app leaves the foreground. setForeground cancels it on
     * every visibility change.
     */
    private var backgroundDisconnectJob: Job? = null
    /**
     * When true, the next realtime result that still has a recorded WAV is checked against a
     * whole-recording translation by compareFullRecording, and the flag is cleared.
     */
    private var diagnosticComparisonPending = false
    /**
     * Paired with finalAudioFiles: the result whose audio those files hold. replayOriginalVoice
     * uses sameSpeech to compare a request against it.
     */
    private var finalAudioResult: TranslationResult? = null
    /**
     * Output epoch. stopFinalOutput and abortVerifiedSession increment it. Playback callbacks,
     * buffered-recorder level updates and cacheModernAudio keep the value they started with and do
     * nothing once it differs.
     */
    private var finalGeneration = 0L
    private var finalSpeechJob: Job? = null
    private var foreground = false
    /**
     * Last measured gateway round trip. It is reset to null on a network change until
     * refreshConnectionHealth measures again, and is passed to ConnectionHealth.reachable by every
     * session's connection callback.
     */
    private var gatewayLatencyMs: Long? = null
    private var healthJob: Job? = null
    /**
     * Verified session whose result was presented last. It stays alive after it stops being
     * current, so its onPlaying updates still reach the UI and stopFinalOutput can mute it. It is
     * canceled when replaced.
     */
    private var lastModern: ModernInterpreter? = null
    /**
     * Realtime session that spoke the last confirmed result. Together with
     * lastStreamedTranslation, it lets replayOriginalVoice replay that audio.
     */
    private var lastStreamedSpeaker: LiveTranslator? = null
    private var lastStreamedTranslation: TranslationResult? = null
    /**
     * Realtime session currently recording or finishing. Its callbacks and the stopRecording
     * coroutine check `live === session` so that work from an aborted or superseded session leaves
     * the UI alone.
     */
    private var live: LiveTranslator? = null
    private var modernOutput: ModernInterpreter? = null
    /**
     * Incremented when a download starts or is canceled. runOfflineDownload compares its captured
     * value, so a canceled job's progress, error and cleanup are ignored.
     */
    private var offlineDownloadGeneration = 0L
    private var offlineDownloadJob: Job? = null
    /**
     * Expiry timer for whichever session prepareNextVoice opened last. It is canceled whenever the
     * preparation is discarded or taken over by startRecording.
     */
    private var preparationExpiry: Job? = null
    /**
     * Realtime session opened ahead of a recording. prepareNextVoice calls discardPreparation
     * before creating either kind, so a new preparation always replaces the old one.
     */
    private var preparedLive: LiveTranslator? = null
    private var preparedTextSpeech: ModernInterpreter? = null
    /**
     * Incremented by every cancelPreparedTextSpeech call, to mark earlier prepared-speech work as
     * stale.
     */
    private var preparedTextSpeechGeneration = 0L
    private var preparedTextSpeechJob: Job? = null
    /**
     * True once the user has asked for the prepared speech. Only then does cancelling it reset the
     * voicePlaying and preparingVoice flags.
     */
    private var preparedTextSpeechRequested = false
    private var preparedTextSpeechResult: TranslationResult? = null
    private var preparedTranscription: ModernInterpreter? = null
    /**
     * realtimeReady and realtimeFailed are set by the connection callbacks of the current or
     * prepared session and cleared on network changes. They feed ConnectionHealth.reachable.
     */
    private var realtimeFailed = false
    private var realtimeReady = false
    /**
     * recordingOffline and recordingVerified record which route startRecording took, so
     * stopRecording closes the matching one.
     */
    private var recordingOffline = false
    private var recordingVerified = false
    /**
     * Time of the text result last saved by pauseText. It stops repeated pauses from adding the
     * same result to history twice.
     */
    private var savedTextResultTime: Long? = null
    private var transportMaintenanceJob: Job? = null
    /**
     * Value of finalGeneration when the current verified recording started.
     * finishVerifiedRecording hands it to cacheModernAudio, so audio from a recording interrupted
     * by stopFinalOutput or an abort is discarded.
     */
    private var verifiedRecordingGeneration = 0L
    /**
     * Verified session receiving microphone PCM or finishing a turn. Its callbacks act only while
     * it is still this value.
     */
    private var verifiedTranscription: ModernInterpreter? = null
    private val settings = SecureSettings(application)
    private val customer = CustomerAccount(application, settings)
    private val api = TranslationApi(application, settings)
    private val offline = OfflineTranslator()
    private val recorder = AudioCapture()
    private val finalPlayer = FinalVoicePlayer()
    /**
     * WAV files holding the last verified result's audio. They are deleted when replaced, when a
     * new recording starts and in onCleared.
     */
    private var finalAudioFiles: List<File> = emptyList()
    /**
     * Realtime sessions moved aside by acceptVoiceStart while their answer was still finishing.
     * They are muted when the voice screen hides, removed when their stopRecording coroutine ends,
     * and canceled in onCleared.
     */
    private val finishingSessions = mutableSetOf<LiveTranslator>()
    /**
     * False while the voice screen is hidden. Playback, buffering and error callbacks then stop
     * touching the UI, and playFinalFile refuses to start.
     */
    private var voiceScreenActive = true
    /**
     * Spacing for failed preparations: failed() records a failure time, canAttempt() is asked with
     * the current elapsed-realtime clock before each new attempt, and reset() clears it after a
     * successful connection or a network or foreground change.
     */
    private val preparationRetry = PreparationRetry()
    /**
     * On-device recognizer used by the offline recording route. Its lambdas touch _ui only when
     * invoked, after construction, so declaring _ui further down is fine.
     */
    private val offlineSpeech = OnDeviceSpeech(
        application,
        onPartial = { text ->
            val source = RealtimeRouteLogic.sourceFromTranscript(text)
            _ui.value = _ui.value.copy(
                listeningPartial = text,
                liveCaption = RealtimeCaption(
                    original = text,
                    sourceLanguage = source,
                    targetLanguage = RealtimeRouteLogic.targetFromSource(source),
                    note = "Распознаём речь без интернета…"
                )
            )
        },
        onFinal = { text ->
            _ui.value = _ui.value.copy(recording = false, listeningPartial = text)
            translate(text, forceOffline = true, fromVoice = true)
        },
        onError = { message ->
            _ui.value = _ui.value.copy(recording = false, error = message)
        }
    )
    /**
     * Starts from persisted settings, the saved account and history, so the screen shows the last
     * configuration before any network call completes.
     */
    private val _ui = MutableStateFlow(
        TranslatorUiState(
            account = customer.savedState(),
            history = settings.history(),
            configured = settings.configured,
            offlineOnly = settings.offlineOnly,
            realtimeVoice = settings.realtimeVoice,
            verifiedVoiceMode = settings.verifiedVoiceMode,
            latencySummary = settings.realtimeTimingSummary(),
            endpoint = settings.url,
            faceMode = settings.faceMode,
            autoSpeakFaceMode = settings.autoSpeakFaceMode,
            autoSpeakAfterVoice = settings.autoSpeakAfterVoice,
            preferMaleVoice = settings.preferMaleVoice,
            translationSpeechSpeed = settings.translationSpeechSpeed,
            translationFontSizeSp = settings.translationFontSizeSp
        )
    )
    /**
     * Read-only view of _ui for the UI. Only this class and its nested VisualProgressUpdate write
     * the mutable flow.
     */
    val ui: StateFlow<TranslatorUiState> = _ui.asStateFlow()
    /**
     * Debounced translator for the text editor. The first lambda produces a result for a draft,
     * and the second publishes each new LiveTextState into the UI state.
     */
    private val liveText = LiveTextTranslation(
        viewModelScope,
        { source ->
            val result = if (settings.offlineOnly) {
                // In offline-only mode, ML-style on-device translation runs on the IO dispatcher,
                // with no connectivity check.
                withContext(Dispatchers.IO) { offline.translate(source) }
            } else {
                // The missing-connection case is raised as an IOException, so LiveTextTranslation
                // receives a failure instead of a result.
                if (!api.onlineAvailable()) {
                    throw IOException("Нет соединения")
                }
                // Verified voice mode also switches typed text to the finalText endpoint.
                // Otherwise the plain translate endpoint is used.
                if (settings.verifiedVoiceMode) api.finalText(source) else api.translate(source)
            }
            // A successful translation may have used balance, so the account is refreshed. Results
            // whose language direction fails validateTranslation throw instead of being shown.
            refreshCustomerAccount()
            validateTranslation(result)
        },
        { value -> _ui.value = _ui.value.copy(liveText = value) },
        900L
    )
    private val networkManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Seeded with the current default network. On registration Android reports the existing
     * default network through onAvailable, and networkRouteChanged then returns early because it
     * matches.
     */
    private var currentNetwork: Network? = networkManager.activeNetwork
    /**
     * ConnectivityManager delivers these callbacks off the main thread. Launching in
     * viewModelScope moves the work onto the main dispatcher before any field or UI state is
     * touched.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            viewModelScope.launch { networkAvailable(network) }
        }

        // Only a loss of the network currently in use counts. onNetworkLost ignores networks that
        // have already been replaced.
        override fun onLost(network: Network) {
            viewModelScope.launch {
                onNetworkLost(network)
            }
        }
    }
    /**
     * Remembered so onCleared unregisters the callback only if registration succeeded.
     */
    private var networkCallbackRegistered = false

    /**
     * Property initializers above run first, so _ui, settings and the network objects already
     * exist here.
     */
    init {
        refreshCustomerAccount()
        settings.translationSpeechSpeed = settings.translationSpeechSpeed
        // Shares the stored speed with VoicePlayback, which playFinalFile reads through
        // speedFor(null).
        VoicePlayback.selectedSpeed = settings.translationSpeechSpeed
        try {
            // A failed registration leaves networkCallbackRegistered false. Route changes are then
            // not observed, and onCleared skips unregistering.
            networkManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        } catch (e: Exception) {
        }
        viewModelScope.launch {
            try {
                // Number of ready offline directions; 2 means everything is ready, and each counts
                // 50%, e.g. one ready direction gives 1 and 50%.
                val ready = withContext(Dispatchers.IO) { awaitReadyDirectionCount() }
                // A download started meanwhile owns these fields. Writing the initial count would
                // overwrite its progress.
                if (!_ui.value.offlineDownloading) {
                    _ui.value = _ui.value.copy(
                        offlineReadyDirections = ready,
                        offlineDownloadProgress = ready * 50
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
        // Saved final audio is replayed only if it belongs to the same source, translation and
        // target, and every file still exists in the cache.
        if (sameSpeech(finalAudioResult, result) && finalAudioFiles.isNotEmpty() && finalAudioFiles.all(File::isFile)) {
            // stopFinalOutput increments finalGeneration, so the current value must be read after
            // it and passed to playFinalFile. An older value would make playFinalFile return
            // without playing.
            stopFinalOutput()
            playFinalFile(finalAudioFiles, finalGeneration)
            return true
        }
        // A streamed answer matches on time, target and translation. This differs from sameSpeech,
        // which compares source text instead of time.
        val sameStreamedTranslation = lastStreamedTranslation?.let { saved ->
            saved.time == result.time &&
                saved.targetLanguage == result.targetLanguage &&
                saved.translatedText == result.translatedText
        } == true
        return sameStreamedTranslation && lastStreamedSpeaker?.replayTranslationAudio() == true
    }

    /**
     * Checks that the detected language of the spoken source matches the result, then validates the translation.
     */
    private suspend fun validateVoiceTranslation(result: TranslationResult): TranslationResult {
        // Language detection runs on IO. The recognized source text must be detected as the
        // language the result claims. For example, text tagged "ru" but detected as something
        // else, or as nothing, is rejected.
        val actual = withContext(Dispatchers.IO) {
            SupportedSpeechLanguage.detect(getApplication<Application>(), result.sourceText)
        }
        if (actual != result.sourceLanguage) {
            throw IllegalStateException("Поддерживаются только русский и китайский языки. Произнесите фразу по-русски или по-китайски")
        }
        return validateTranslation(result)
    }

    // Rejects a translation whose detected Russian/Chinese direction does not match the request.
    private fun validateTranslation(result: TranslationResult): TranslationResult {
        // InputLanguagePolicy decides from both texts and both language codes. Any mismatch turns
        // the result into an exception, which each caller shows as an error instead of presenting
        // it.
        if (!InputLanguagePolicy.resultMatchesSource(
                result.sourceText,
                result.translatedText,
                result.sourceLanguage,
                result.targetLanguage,
            )
        ) {
            throw IllegalStateException("Перевод вернулся с неверным определением русского или китайского языка. Повторите запрос.")
        }
        return result
    }

    /**
     * Ignored while an account request is already loading. Login increments accountGeneration, so
     * an earlier login, refresh or redeem still in flight can no longer overwrite this outcome.
     */
    fun loginCustomer(email: String, password: String, invitation: String, register: Boolean, accepted: Boolean = false) {
        if (_ui.value.account.loading) return
        val generation = ++accountGeneration
        _ui.value = _ui.value.copy(
            account = _ui.value.account.copy(loading = true, error = ""),
        )
        viewModelScope.launch {
            try {
                val account = customer.login(email, password, invitation, register, accepted)
                if (generation != accountGeneration) return@launch
                _ui.value = _ui.value.copy(account = account, status = "")
                // A fresh sign-in opens a voice session ahead of the first recording.
                // prepareNextVoice itself checks the sign-in state and balance.
                if (account.signedIn) prepareNextVoice()
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine ends normally. Only other failures
                // become a sanitized account error, with a fallback message when the exception has
                // none.
                if (error is CancellationException) throw error
                if (generation != accountGeneration) return@launch
                _ui.value = _ui.value.copy(
                    account = _ui.value.account.copy(
                        loading = false,
                        error = UserFacingErrors.sanitize(error.message ?: "Не удалось войти. Проверьте сеть"),
                    ),
                )
            }
        }
    }

    /**
     * Does nothing without a stored token. It captures accountGeneration without incrementing it,
     * so concurrent refreshes do not cancel each other, but a login or logout does.
     */
    fun refreshCustomerAccount() {
        if (!settings.hasToken) return
        val generation = accountGeneration
        viewModelScope.launch {
            try {
                val account = customer.refresh()
                if (generation != accountGeneration) return@launch
                _ui.value = _ui.value.copy(account = account)
                prepareNextVoice()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (generation != accountGeneration) return@launch
                // A 401 clears the token and replaces the account with an empty signed-out state
                // that carries the message. Other failures keep the account and only report that
                // the balance could not be refreshed.
                if (error is CustomerAccountError && error.status == 401) {
                    settings.clearToken()
                    _ui.value = _ui.value.copy(account = CustomerState(error = error.message ?: ""))
                } else {
                    _ui.value = _ui.value.copy(
                        account = _ui.value.account.copy(
                            loading = false,
                            error = "Не удалось обновить баланс. Проверьте сеть",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Passes straight to CustomerAccount. Errors propagate to the suspending caller.
     */
    suspend fun loadCustomerBilling(): List<JSONObject> = customer.billing()

    suspend fun checkoutCustomer(units: Long, email: String?): String =
        customer.checkout(units, email)

    /**
     * Shares the loading guard with login. Because the generation is captured, not incremented, a
     * login or logout during redemption discards its result.
     */
    fun redeemCustomerCode(code: String) {
        if (_ui.value.account.loading) return
        val generation = accountGeneration
        _ui.value = _ui.value.copy(account = _ui.value.account.copy(loading = true, error = ""))
        viewModelScope.launch {
            try {
                val account = customer.redeem(code)
                if (generation == accountGeneration) _ui.value = _ui.value.copy(account = account)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (generation == accountGeneration) {
                    _ui.value = _ui.value.copy(
                        account = _ui.value.account.copy(
                            loading = false,
                            error = UserFacingErrors.sanitize(error.message ?: "Код не активирован"),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Local teardown happens immediately: the generation increment drops pending account replies,
     * and preparation, playback, the verified session and the recorder are stopped before the
     * server logout finishes.
     */
    fun logoutCustomer() {
        accountGeneration++
        discardPreparation()
        stopFinalOutput()
        verifiedTranscription?.cancel(); verifiedTranscription = null; recordingVerified = false
        // recorder.cancel runs on IO so the main thread does not wait for the capture to stop.
        viewModelScope.launch(Dispatchers.IO) { recorder.cancel() }
        _ui.value = _ui.value.copy(
            recording = false,
            busy = false,
            voiceFinishing = false
        )
        viewModelScope.launch {
            // A failed logout request still clears the local customer state; only cancellation propagates.
            try {
                customer.logout()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
            _ui.value = _ui.value.copy(
                account = CustomerState(),
                preparingVoice = false
            )
        }
    }

    /**
     * All text editing is delegated to liveText, which owns draft, composition and debouncing.
     */
    fun editText(text: String, language: String, composing: Boolean = false, compositionStart: Int? = null, compositionEnd: Int? = null) = liveText.edit(text, language, composing, compositionStart, compositionEnd)

    fun retryText() = liveText.retry()

    /**
     * Pausing the editor saves the current result to history, but only if it still belongs to the
     * draft and differs from the one saved last. Example: draft "привет " and result source
     * "привет" match after trimming. Pausing twice saves once, because the second time matches
     * savedTextResultTime.
     */
    fun pauseText() {
        liveText.pause()
        val pending = liveText.state.result?.takeIf {
            it.sourceText.trim() == liveText.state.draft.trim() &&
                (savedTextResultTime == null || it.time != savedTextResultTime)
        }
        if (pending != null) {
            settings.add(pending); savedTextResultTime = pending.time
            _ui.value = _ui.value.copy(history = settings.history())
        }
    }

    /**
     * Entry for every route change, including loss (null). Pooled connections are dropped because
     * they belong to the old route.
     */
    fun networkRouteChanged(network: Network?) {
        if (currentNetwork == network) return
        currentNetwork = network
        Log.i("RUZH_FINAL", "network_route_changed connected=${network != null} recording=${_ui.value.recording}")
        api.dropIdleConnections(); ModernInterpreter.dropIdleConnections()
        // A realtime session is aborted only if it is recording, waiting for a result or
        // finishing. An idle active session is left alone. A verified session is always aborted,
        // because it can only exist during a turn.
        live?.takeIf { _ui.value.recording || _ui.value.busy || _ui.value.voiceFinishing }?.let {
            abortLiveSession(it, "Сеть изменилась. Фраза отменена — повторите её")
        }
        verifiedTranscription?.let { abortVerifiedSession(it, "Сеть изменилась. Фраза отменена — повторите её") }
        // Readiness and latency described the old route, so they are cleared. The retry spacing is
        // reset so prepareNextVoice can try the new route at once.
        discardPreparation(); preparationRetry.reset(); gatewayLatencyMs = null
        realtimeReady = false; realtimeFailed = false
        _ui.value = _ui.value.copy(
            connectionHealth = ConnectionHealth(details = "Сеть изменилась. Проверяем новое соединение"),
            status = if (_ui.value.recording && recordingVerified) "Сеть изменилась. Проверяю поток…" else _ui.value.status
        )
        prepareNextVoice()
    }

    /**
     * Clearing live first makes every later callback of the session fail its identity check.
     * Cancellation and the UI reset then run in closeLiveSession. A second abort for the same
     * session is ignored.
     */
    private fun abortLiveSession(source: LiveTranslator, message: String) {
        if (live !== source) return
        live = null
        viewModelScope.launch(Dispatchers.IO) { closeLiveSession(source, message) }
    }

    /**
     * Besides clearing the session, this increments finalGeneration, so level updates and cached
     * audio of the interrupted recording are ignored.
     */
    private fun abortVerifiedSession(source: ModernInterpreter, message: String) {
        if (verifiedTranscription !== source) return
        verifiedTranscription = null; recordingVerified = false; finalGeneration++
        viewModelScope.launch(Dispatchers.IO) { closeVerifiedSession(source, message) }
    }

    /**
     * The lateinit local lets the callbacks compare against the very session they belong to. They
     * are invoked only after construction, when created is set.
     */
    private fun createLiveSession(): LiveTranslator {
        lateinit var created: LiveTranslator
        created = LiveTranslator(
            context = getApplication<Application>(),
            api = api,
            scope = viewModelScope,
            voiceEnabled = false,
            onConnection = { ready ->
                // Ignore callbacks from sessions that are neither active nor prepared anymore.
                if (live !== created && preparedLive !== created) return@LiveTranslator
                realtimeReady = ready
                realtimeFailed = !ready
                _ui.value = _ui.value.copy(
                    connectionHealth = ConnectionHealth.reachable(gatewayLatencyMs, realtimeReady, realtimeFailed)
                )
                if (ready) preparationRetry.reset() else if (preparedLive === created && !created.canStartPrepared()) {
                    discardPreparation()
                    preparationRetry.failed(SystemClock.elapsedRealtime())
                }
            },
            onInputLevel = { level ->
                if (live === created && _ui.value.recording) _ui.value = _ui.value.copy(inputLevel = level)
            },
            onSessionFailure = { message ->
                if (live === created) abortLiveSession(created, message)
            },
            onCaption = { caption ->
                if (live === created) _ui.value = _ui.value.copy(
                    listeningPartial = caption.original,
                    status = caption.note,
                    liveCaption = caption
                )
            }
        )
        return created
    }

    // Each callback only acts while this session is still the current (or prepared) one.
    private fun createVerifiedSession(): ModernInterpreter {
        lateinit var session: ModernInterpreter
        session = ModernInterpreter(
            api = api,
            scope = viewModelScope,
            onCaption = { caption ->
                if (verifiedTranscription === session) {
                    _ui.value = _ui.value.copy(
                        listeningPartial = caption.original,
                        status = caption.note,
                        liveCaption = caption,
                    )
                }
            },
            onConnection = { ready ->
                if (verifiedTranscription === session || preparedTranscription === session) {
                    realtimeReady = ready
                    realtimeFailed = !ready
                    _ui.value = _ui.value.copy(
                        connectionHealth = ConnectionHealth.reachable(gatewayLatencyMs, realtimeReady, realtimeFailed),
                    )
                    if (!ready) {
                        if (preparedTranscription === session) {
                            discardPreparation()
                            preparationRetry.failed(SystemClock.elapsedRealtime())
                        }
                    } else {
                        preparationRetry.reset()
                    }
                }
            },
            onPlaying = { active ->
                if ((verifiedTranscription === session || lastModern === session) && voiceScreenActive) {
                    _ui.value = _ui.value.copy(
                        preparingVoice = false,
                        voicePlaying = active,
                        streamedAudioUsed = true,
                    )
                }
            },
            onError = { message ->
                if (verifiedTranscription === session && voiceScreenActive) {
                    abortVerifiedSession(session, message)
                }
            },
            onBuffering = { preparing ->
                if (verifiedTranscription === session && voiceScreenActive && !_ui.value.recording) {
                    _ui.value = _ui.value.copy(preparingVoice = preparing)
                }
            },
            onBilling = { usage -> CustomerBillingStore(getApplication<Application>()).save(usage) },
        )
        return session
    }

    /**
     * Showing the screen opens a session ahead of time. Hiding it silences every audible source,
     * including sessions finishing in the background, and ends a recording in progress through the
     * normal stop path.
     */
    fun setVoiceScreenActive(active: Boolean) {
        voiceScreenActive = active
        if (active) {
            prepareNextVoice()
        } else {
            stopFinalOutput()
            live?.mutePlayback()
            finishingSessions.forEach { it.mutePlayback() }
            lastStreamedSpeaker?.mutePlayback()
            if (_ui.value.recording) stopRecording()
        }
    }

    /**
     * returned is true only on the hidden-to-visible transition. It resets the retry spacing so
     * that coming back retries preparation at once.
     */
    fun setForeground(visible: Boolean) {
        val returned = visible && !foreground
        foreground = visible
        // All three timers are canceled on every call, so repeated calls never leave duplicate
        // loops or a stale disconnect timer.
        transportMaintenanceJob?.cancel()
        transportMaintenanceJob = null
        if (returned) preparationRetry.reset()
        backgroundDisconnectJob?.cancel()
        backgroundDisconnectJob = null
        healthJob?.cancel()
        healthJob = null
        if (visible) {
            prepareNextVoice()
            prepareTextSpeech(_ui.value.liveText)
            // Polls once a second. prepareNextVoice returns early while a usable prepared session
            // exists or a turn is running, so the loop only acts when a preparation has expired,
            // failed or been discarded.
            transportMaintenanceJob = viewModelScope.launch {
                while (foreground) {
                    prepareNextVoice()
                    delay(1_000L)
                }
            }
            // Gateway health is measured every 15 seconds, but skipped during a recording or
            // translation so the probe does not compete with them.
            healthJob = viewModelScope.launch {
                while (foreground) {
                    if (!_ui.value.recording && !_ui.value.busy) {
                        refreshConnectionHealth()
                    }
                    delay(15_000)
                }
            }
        } else {
            // Buffered text speech is dropped on hiding, but an open voice preparation survives up
            // to a minute, so a quick return can reuse it.
            cancelPreparedTextSpeech()
            // Drop the prepared session once the app has stayed in the background for a minute.
            backgroundDisconnectJob = viewModelScope.launch {
                delay(60_000L)
                if (!foreground) {
                    discardPreparation()
                    realtimeReady = false
                }
            }
        }
    }

    /**
     * Checks run in order and the first match wins. Offline-only mode is reported even without a
     * network, and a missing configuration is reported before connectivity.
     */
    private suspend fun refreshConnectionHealth() {
        val health = when {
            settings.offlineOnly ->
                ConnectionHealth(ConnectionQuality.OFFLINE, "Включён автономный режим")
            !settings.configured ->
                ConnectionHealth(ConnectionQuality.UNCONFIGURED, "Укажите шлюз и код доступа в настройках")
            !api.networkAvailable() -> {
                realtimeReady = false
                ConnectionHealth(ConnectionQuality.NO_INTERNET, "Телефон не сообщает о подключении к интернету")
            }
            else -> try {
                // A successful probe stores the latency for the session callbacks. Cancellation is
                // rethrown so a canceled healthJob stops instead of reporting a gateway error.
                gatewayLatencyMs = api.gatewayLatency()
                ConnectionHealth.reachable(gatewayLatencyMs, realtimeReady, realtimeFailed)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ConnectionHealth(
                    ConnectionQuality.GATEWAY_ERROR,
                    "Шлюз не ответил за 4 секунды. Возможна проблема сети, VPN или сервера",
                )
            }
        }
        _ui.value = _ui.value.copy(connectionHealth = health)
    }

    /**
     * Idempotent: it cancels and clears both kinds of prepared session and the expiry timer.
     */
    private fun discardPreparation() {
        preparationExpiry?.cancel()
        preparationExpiry = null
        preparedLive?.cancel()
        preparedLive = null
        preparedTranscription?.cancel()
        preparedTranscription = null
        // In verified mode readiness refers to the prepared session. Once that is gone and no
        // verified turn runs, nothing is ready. Realtime readiness is left for the next connection
        // callback.
        if (settings.verifiedVoiceMode && verifiedTranscription == null) realtimeReady = false
    }

    /**
     * Opens at most one prepared session. It returns without action when signed out, when the
     * balance is zero or less, in the background, during a turn, when offline or when the retry
     * spacing says wait.
     */
    private fun prepareNextVoice() {
        if (!_ui.value.account.signedIn || _ui.value.account.balanceUnits <= 0L) return
        if (!foreground || _ui.value.recording || _ui.value.busy || !api.onlineAvailable()) return
        if (!preparationRetry.canAttempt(SystemClock.elapsedRealtime())) return
        if (settings.verifiedVoiceMode) {
            // A prepared verified session that is still usable is kept. Otherwise the old
            // preparation is discarded before a new one is created and started.
            if (preparedTranscription?.canUse() == true) return
            discardPreparation()
            val session = createVerifiedSession()
            preparedTranscription = session
            session.start()
            // A prepared session that stays unused is replaced with a fresh one.
            preparationExpiry = viewModelScope.launch {
                delay(90_000L)
                if (preparedTranscription === session) {
                    discardPreparation()
                    prepareNextVoice()
                }
            }
            return
        }
        // Realtime preparation runs only when realtime voice is enabled. Its expiry is 120
        // seconds, and prepare() is used instead of start().
        if (!settings.realtimeVoice) return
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
        _ui.value = _ui.value.copy(autoSpeakFaceMode = enabled)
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
        // Values outside 0.8–1.5 are clamped, e.g. 2.0 becomes 1.5. The clamped value goes to
        // settings, the shared VoicePlayback speed, the running final player and the UI.
        val safe = speed.coerceIn(0.8f, 1.5f)
        settings.translationSpeechSpeed = safe
        VoicePlayback.selectedSpeed = safe
        finalPlayer.setSpeed(safe)
        _ui.value = _ui.value.copy(translationSpeechSpeed = safe)
    }

    fun setTranslationFontSize(sp: Int) {
        // Values outside 12–20 sp are clamped, e.g. 24 becomes 20 and 8 becomes 12.
        val safe = sp.coerceIn(12, 20)
        settings.translationFontSizeSp = safe
        _ui.value = _ui.value.copy(translationFontSizeSp = safe)
    }

    fun dismissError() {
        _ui.value = _ui.value.copy(error = "")
    }

    /**
     * Switching mode is refused during a turn, because the two modes use different session types.
     * Afterwards the preparation is rebuilt for the new mode.
     */
    fun setVerifiedVoiceMode(enabled: Boolean) {
        if (_ui.value.recording || _ui.value.busy) return
        settings.verifiedVoiceMode = enabled
        _ui.value = _ui.value.copy(verifiedVoiceMode = enabled)
        discardPreparation()
        prepareNextVoice()
    }

    /**
     * Halts every audible output. requestFinalSpeech passes preservePreparedTextSpeech=true to
     * keep the speech it is about to release.
     */
    private fun stopFinalOutput(preservePreparedTextSpeech: Boolean = false) {
        if (!preservePreparedTextSpeech) cancelPreparedTextSpeech()
        // Invalidates callbacks of any output that is still running.
        finalGeneration += 1L
        finalSpeechJob?.cancel()
        api.cancelFinalSpeech()
        finalPlayer.stop()
        // The active and last verified sessions are only muted, not canceled, because they may
        // still be finishing a result.
        modernOutput?.cancel()
        modernOutput = null
        verifiedTranscription?.mutePlayback()
        lastModern?.mutePlayback()
        _ui.value = _ui.value.copy(preparingVoice = false, voicePlaying = false)
    }

    /**
     * Returns without playing if output was stopped after the generation was taken or the screen
     * is hidden. Each of the three callbacks (start, completion, error) also checks the
     * generation, so a later stop silences them.
     */
    private fun playFinalFile(files: List<File>, generation: Long) {
        if (generation != finalGeneration || !voiceScreenActive) return
        finalPlayer.play(
            files,
            {
                if (generation == finalGeneration) {
                    // Shows the current speed with one decimal in root locale, e.g. 1.25 becomes
                    // "1.3", so the decimal separator is always a dot.
                    val speed = "%.1f".format(Locale.ROOT, VoicePlayback.speedFor(null))
                    _ui.value = _ui.value.copy(status = "Озвучиваю полный перевод · ${speed}×", voicePlaying = true)
                }
            },
            {
                if (generation == finalGeneration) {
                    _ui.value = _ui.value.copy(status = "Перевод завершён", voicePlaying = false)
                }
            },
            {
                if (generation == finalGeneration) {
                    _ui.value = _ui.value.copy(error = "Текст готов, но аудио не воспроизвелось", voicePlaying = false)
                }
            },
            speed = VoicePlayback.speedFor(null)
        )
    }

    /**
     * Waits for the session's completed PCM, wraps it as WAV on IO, and keeps it only if no stop
     * or abort has occurred since the recording began. The previous files are deleted before the
     * new one is stored.
     */
    private suspend fun cacheModernAudio(session: ModernInterpreter, result: TranslationResult, generation: Long) {
        val pcm = session.completedPcm()
        val file = withContext(Dispatchers.IO) { writeModernSpeech(pcm) }
        // The audio belongs to an output that has since been replaced.
        if (generation != finalGeneration) { file.delete(); return }
        finalAudioFiles.forEach { it.delete() }
        finalAudioFiles = listOf(file)
        finalAudioResult = result
    }

    /**
     * Starts buffered speech for a result only when it was prepared for the same text and target,
     * its job is still running and the screen is visible. Any other request shows an error.
     */
    fun requestFinalSpeech(result: TranslationResult) {
        val buffered = preparedTextSpeech
        if (sameSpeech(preparedTextSpeechResult, result) && preparedTextSpeechJob?.isActive == true && voiceScreenActive) {
            stopFinalOutput(preservePreparedTextSpeech = true)
            preparedTextSpeechRequested = true
            _ui.value = _ui.value.copy(preparingVoice = true)
            // releasePlayback lets the buffered session start sounding. preparingVoice stays set
            // until its onPlaying or buffering callbacks report.
            buffered?.releasePlayback()
            return
        }
        _ui.value = _ui.value.copy(error = "Повтор доступен для сохранённой озвучки последней фразы")
    }

    /**
     * Two results count as the same speech when source text, translation and target agree. Time
     * and engine are ignored, and a null first result never matches.
     */
    private fun sameSpeech(first: TranslationResult?, second: TranslationResult): Boolean =
        first != null &&
            first.sourceText == second.sourceText &&
            first.translatedText == second.translatedText &&
            first.targetLanguage == second.targetLanguage

    private fun cancelPreparedTextSpeech() {
        // Read before the fields are reset, because the reset clears the flag this decision
        // depends on.
        val wasPending = preparedTextSpeechRequested
        preparedTextSpeechGeneration += 1L
        preparedTextSpeechJob?.cancel()
        preparedTextSpeechJob = null
        preparedTextSpeech?.cancel()
        preparedTextSpeech = null
        preparedTextSpeechResult = null
        preparedTextSpeechRequested = false
        // Only a user-requested preparation is reflected in the UI state.
        if (wasPending) {
            _ui.value = _ui.value.copy(voicePlaying = false, preparingVoice = false)
        }
    }

    /**
     * Keeps prepared text speech only while the editor shows an error-free result for the current
     * draft, compared after trimming. An edit, an error or a missing result cancels it.
     */
    private fun prepareTextSpeech(state: LiveTextState) {
        val result = state.result
        val current = result != null &&
            state.error.isEmpty() &&
            result.sourceText.trim() == state.draft.trim()
        if (!current) {
            cancelPreparedTextSpeech()
        }
    }

    /**
     * Buffered recording without streaming. The captured generation stops level updates once
     * output is stopped or the session is aborted.
     */
    private fun startBufferedRecorder() {
        val generation = finalGeneration
        recorder.start { level ->
            viewModelScope.launch { publishRecordingLevel(generation, level) }
        }
    }

    /**
     * recordingVerified is cleared first, so stopRecording or a late level update cannot take this
     * path a second time. The session, if any, is finished in a coroutine with the generation
     * captured when recording started.
     */
    private fun finishVerifiedRecording() {
        recordingVerified = false
        val session = verifiedTranscription ?: return
        val recordingGeneration = verifiedRecordingGeneration
        // Marks that the user released the button before the recorder is stopped in
        // finishVerification.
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

    /**
     * Refused during a turn. Enabling opens a realtime preparation, and disabling drops any
     * prepared session.
     */
    fun setRealtimeVoice(enabled: Boolean) {
        if (_ui.value.recording || _ui.value.busy) return
        settings.realtimeVoice = enabled
        _ui.value = _ui.value.copy(realtimeVoice = enabled)
        if (enabled) prepareNextVoice() else discardPreparation()
    }

    /**
     * Offline-only mode needs no server session, so the preparation is dropped. Leaving it
     * triggers a new preparation attempt.
     */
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
            // A blank token is accepted only when one is already stored, so the existing access
            // code is kept.
            if (token.isBlank() && !settings.hasToken) {
                throw IllegalArgumentException("Введите код доступа к серверу")
            }
            settings.save(endpoint, token)
            // A new endpoint or token makes any prepared session obsolete. The connection check
            // label is reset until checkConnection runs again.
            discardPreparation()
            _ui.value = _ui.value.copy(
                status = "Настройки сохранены",
                error = "",
                configured = settings.configured,
                connectionCheck = "Не проверено",
                endpoint = settings.url
            )
            prepareNextVoice()
        } catch (exception: Exception) {
            _ui.value = _ui.value.copy(
                error = exception.message ?: "Ошибка настройки"
            )
        }
    }

    /**
     * Ignored while a check or a recording is running. Any failure of diagnose is turned into a
     * readable result line instead of an error.
     */
    fun checkConnection() {
        val state = _ui.value
        if (state.checkingConnection || state.recording) return

        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                connectionCheck = "Проверяем существующий ключ…",
                checkingConnection = true
            )

            val result = try {
                api.diagnose()
            } catch (exception: Exception) {
                "Не удалось проверить сервер: " +
                    (exception.message ?: "ошибка сети")
            }

            _ui.value = _ui.value.copy(
                connectionCheck = result,
                checkingConnection = false
            )
        }
    }

    /**
     * A new generation is taken before the job starts, so only this download's callbacks may write
     * progress and the final state.
     */
    fun downloadOffline() {
        val state = _ui.value
        if (state.offlineDownloading || state.offlineDeleting) return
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

    /**
     * Increments the generation before cancelling, so the canceled job's finally block leaves
     * offlineDownloading and the job reference alone. Example: the running job holds 3, the
     * counter becomes 4, and its checks fail.
     */
    fun cancelOfflineDownload() {
        if (!_ui.value.offlineDownloading) return
        offlineDownloadGeneration += 1L
        offlineDownloadJob?.cancel()
        offlineDownloadJob = null
        _ui.value = _ui.value.copy(
            status = "Ожидание отменено. Уже начатая загрузка ML Kit может продолжиться; для немедленной остановки отключите сеть.",
            offlineDownloading = false
        )
    }

    /**
     * Blocked during a download or another deletion. Afterwards both direction counts and progress
     * are reset to zero, and the deleting flag is cleared in every outcome.
     */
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
                withContext(Dispatchers.IO) {
                    removeOfflineModels()
                }
                _ui.value = _ui.value.copy(
                    status = "Загруженные RU/中文 модели удалены",
                    offlineDownloadedThisSession = false,
                    offlineReadyDirections = 0,
                    offlineDownloadProgress = 0
                )
            } catch (exception: Exception) {
                _ui.value = _ui.value.copy(
                    error = "Не удалось удалить модели: ${exception.message}"
                )
            } finally {
                _ui.value = _ui.value.copy(offlineDeleting = false)
            }
        }
    }

    /**
     * Also clears the shown translation, which may have come from history.
     */
    fun clearHistory() {
        settings.clearHistory()
        _ui.value = _ui.value.copy(current = null, history = emptyList(), status = "История очищена")
    }

    /**
     * Reloads history from settings instead of editing the list in memory, so the UI shows what
     * was persisted.
     */
    fun deleteHistoryItem(entry: TranslationResult) {
        settings.remove(entry)
        _ui.value = _ui.value.copy(history = settings.history())
    }

    /** The translation becomes the new text, in its own language. */
    fun swapLanguages() {
        // Prefers the editor's current result and falls back to the translation on screen. Without
        // either it does nothing.
        val result = liveText.state.result ?: _ui.value.current ?: return
        editText(result.translatedText, result.targetLanguage)
    }

    /** Chinese or Russian as the target; the source is the other language. */
    fun setTargetLanguage(chinese: Boolean) = editText(liveText.state.draft, if (chinese) "ru" else "zh")

    fun clearPhotoAsset() {
        _ui.value = _ui.value.copy(photoAsset = null, selectedPhoto = null, photoPreview = null)
    }

    fun showHistory(entry: TranslationResult) { _ui.value = _ui.value.copy(current = entry, error = "") }

    /**
     * Shared by typed input and offline recognition. Blank input is rejected at once, and a
     * running turn makes the call a no-op.
     */
    fun translate(text: String, forceOffline: Boolean = false, fromVoice: Boolean = false, clearPrevious: Boolean = false) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) { _ui.value = _ui.value.copy(error = "Введите текст для перевода"); return }
        if (_ui.value.busy || _ui.value.recording) return
        // viewModelScope dispatches on Main.immediate, so when called from the main thread busy is
        // set before this function returns, and a second quick call hits the guard.
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy= true, error = "", status = "Переводим…", current = if (clearPrevious) null else _ui.value.current)
            try {
                // Text with letters must be in one of the supported languages
                if (trimmed.any { it.isLetter() }) {
                    // The supported-language detection is the check: a null result aborts before
                    // any network call.
                    val direct = withContext(Dispatchers.IO) { detectSourceLanguage(trimmed) }
                    if (direct == null) throw IllegalStateException("Поддерживаются только русский и китайский языки")
                }
                // Online translation is used unless forceOffline is set or no connection is
                // available. Verified mode again chooses finalText.
                val raw = if (!forceOffline && api.onlineAvailable()) {
                    if (settings.verifiedVoiceMode) api.finalText(trimmed) else api.translate(trimmed)
                } else {
                    withContext(Dispatchers.IO) { translateResult(trimmed) }
                }
                present(validateTranslation(raw), fromVoice)
            } catch (error: Exception) {
                // Network-style failures get a retry hint that keeps the text. For example, a
                // SocketTimeoutException is an InterruptedIOException and counts here. Other
                // errors show their own message.
                val timeout = error is InterruptedIOException || error is UnknownHostException || error is ConnectException || error.message?.contains("timeout", ignoreCase = true) == true
                _ui.value = _ui.value.copy(error = if (timeout) "Связь не ответила. Текст оставлен — проверьте интернет и нажмите «Перевести» ещё раз" else (error.message ?: "Перевод не получен"))
            } finally {
                _ui.value = _ui.value.copy(busy= false)
            }
        }
    }

    /**
     * The preview is loaded asynchronously. The selection, not the job, decides which preview is
     * kept.
     */
    fun selectPhoto(uri: Uri) {
        if (_ui.value.busy || _ui.value.recording) return
        _ui.value = _ui.value.copy(
            selectedPhoto = uri,
            photoPreview = null,
            error = "",
            photoAsset = null,
            status = "Загружаем фото…"
        )
        viewModelScope.launch {
            try {
                val preview = VisualTranslation(getApplication(), api).previewPhoto(uri)
                // If another photo was chosen meanwhile, this preview is recycled instead of
                // shown, and a failure does not clear the newer selection.
                if (_ui.value.selectedPhoto == uri) {
                    _ui.value = _ui.value.copy(photoPreview = preview, status = "Фото готово к переводу")
                } else {
                    // Another photo was selected while this preview was loading
                    preview.recycle()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (_ui.value.selectedPhoto == uri) {
                    _ui.value = _ui.value.copy(selectedPhoto = null, error = e.message ?: "Фото не открыто")
                }
            }
        }
    }

    /**
     * Uses the photo selected by selectPhoto. Nothing happens without one.
     */
    fun translateSelectedPhoto() {
        val uri = _ui.value.selectedPhoto ?: return
        translatePhoto(uri)
    }

    /**
     * Shows a previously translated document. It is ignored while something is being translated.
     */
    fun selectDocument(asset: TranslatedAsset) {
        if (_ui.value.busy) return
        _ui.value = _ui.value.copy(
            documentAsset = asset
        )
    }

    fun translatePhoto(uri: Uri) = translateVisual(uri, photo = true)

    fun translateDocument(uri: Uri) = translateVisual(uri, photo = false)

    /**
     * Photos and documents are translated only online. When offline, the error text depends on
     * whether offline-only mode caused it.
     */
    private fun translateVisual(uri: Uri, photo: Boolean) {
        if (_ui.value.busy || _ui.value.recording) return
        if (!api.onlineAvailable()) {
            _ui.value = _ui.value.copy(
                error = if (_ui.value.offlineOnly)
                    "Фото и документы переводятся онлайн. Отключите режим «Только офлайн» в настройках"
                else
                    "Для перевода фото и документов нужны интернет и подключённый сервер"
            )
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                busy = true,
                error = "",
                status = if (photo) "Переводим надписи на фото…" else "Читаем документ…",
                photoAsset = if (photo) null else _ui.value.photoAsset,
                documentAsset = if (photo) _ui.value.documentAsset else null
            )
            try {
                try {
                    val result = VisualTranslation(getApplication(), api).run {
                        // Document progress arrives as text and is published through
                        // VisualProgressUpdate in a new coroutine.
                        if (photo) photo(uri) else document(uri) { progress ->
                            viewModelScope.launch { VisualProgressUpdate(this@TranslatorViewModel, progress).update() }
                        }
                    }
                    _ui.value = if (photo) {
                        _ui.value.copy(photoAsset = result, status = "Фото переведено")
                    } else {
                        _ui.value.copy(
                            documentAsset = result,
                            documentAssets = (listOf(result) + _ui.value.documentAssets)
                                .take(20),
                            status = "Документ переведён"
                        )
                    }
                } catch (e: Exception) {
                    // Cancellation passes through untouched, and the outer finally still clears
                    // busy.
                    if (e is CancellationException) throw e
                    _ui.value = _ui.value.copy(error = e.message ?: "Файл не переведён")
                }
            } finally {
                _ui.value = _ui.value.copy(busy = false)
            }
        }
    }

    /**
     * Unlike translateVisual, a missing connection is shown as status, not error. The result goes
     * through the same language validation as text.
     */
    fun translateFile(uri: Uri) {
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
                status = "Читаем и переводим файл…",
                error = ""
            )
            try {
                val result = validateTranslation(api.media(uri))
                present(result)
            } catch (error: Exception) {
                _ui.value = _ui.value.copy(
                    error = error.message ?: "Файл не переведён"
                )
            } finally {
                _ui.value = _ui.value.copy(busy = false)
            }
        }
    }

    /**
     * Reads as `(busy && !voiceFinishing) || recording`. A new turn is refused while recording or
     * while busy with anything other than finishing a spoken answer.
     */
    private fun acceptVoiceStart(): Boolean {
        val current = _ui.value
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

    /**
     * The connection is checked before the balance, and both before acceptVoiceStart. Each refusal
     * shows its own error.
     */
    fun startRecording(faceMode: Boolean = false) {
        if (!api.onlineAvailable()) {
            _ui.value = _ui.value.copy(
                error = "Для голосового перевода подключитесь к интернету"
            )
            return
        }
        if (_ui.value.account.balanceUnits <= 0) {
            _ui.value = _ui.value.copy(
                error = "Юниты закончились. Откройте профиль для пополнения"
            )
            return
        }
        if (!acceptVoiceStart()) return
        try {
            // Clears the previous turn: output, verified sessions, cached audio and the replay
            // source. Later replay requests for the old result then fail.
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
                current = null,
                inputLevel = 0f,
                listeningPartial = "",
                error = "",
                liveCaption = null
            )
            // If the gateway is not available at this point, on-device recognition is used, and
            // its final text reaches translate with forceOffline.
            recordingOffline = !api.onlineAvailable()
            if (recordingOffline) {
                discardPreparation()
                offlineSpeech.start()
                _ui.value = _ui.value.copy(
                    recording = true,
                    listeningPartial = "",
                    status = "Слушаю · автономное распознавание",
                    error = "",
                    liveCaption = null
                )
                return
            }
            if (settings.verifiedVoiceMode) {
                val prepared = preparedTranscription
                preparedTranscription = null
                preparationExpiry?.cancel(); preparationExpiry = null
                // Verified mode does not use the realtime prepared session. Cancel any duplicate
                // instead of silently retaining a second live connection.
                preparedLive?.cancel(); preparedLive = null
                recordingVerified = true
                // stopFinalOutput above has already incremented finalGeneration, so the recording
                // keeps the value after that increment. Any later stop or abort makes it stale.
                verifiedRecordingGeneration = finalGeneration
                val generationAtStart = finalGeneration
                // A prepared session is reused only if it is still usable. Otherwise it is
                // canceled and a new one is created, which is started only after recording is
                // shown.
                val reusePrepared = prepared?.canUse() == true
                val transcription = if (reusePrepared) prepared!! else {
                    prepared?.cancel()
                    createVerifiedSession()
                }
                verifiedTranscription = transcription
                // Without auto-speak the new session's voice output is muted from the start.
                if (!_ui.value.autoSpeakAfterVoice) transcription.mutePlayback()
                try {
                    // The microphone streams 24 kHz PCM straight into the session. Level updates
                    // are shown only while this same verified recording is still running.
                    recorder.start(
                        rate = 24_000,
                        onPcm = transcription::append,
                        onInputLevel = { level ->
                            viewModelScope.launch {
                                if (recordingVerified && verifiedRecordingGeneration == generationAtStart) {
                                    _ui.value = _ui.value.copy(inputLevel = level)
                                }
                            }
                        }
                    )
                } catch (error: Exception) {
                    // If the microphone cannot start, the session is dropped and the error is
                    // rethrown to the outer catch, which shows it.
                    transcription.cancel()
                    verifiedTranscription = null
                    recordingVerified = false
                    throw error
                }
                _ui.value = _ui.value.copy(
                    recording = true,
                    listeningPartial = "",
                    status = "Слушаю · голосовой перевод после отпускания",
                    error = "",
                    liveCaption = null
                )
                if (!reusePrepared) transcription.start()
                return
            }
            recordingVerified = false
            if (settings.realtimeVoice) {
                // Whether realtime audio is buffered depends on auto-speak, face mode, face
                // auto-speak and voice preference. VoiceDeliveryPolicy makes the decision.
                val buffered = VoiceDeliveryPolicy.useBufferedRealtimeAudio(
                    _ui.value.autoSpeakAfterVoice,
                    faceMode,
                    _ui.value.autoSpeakFaceMode,
                    _ui.value.preferMaleVoice
                )
                val prepared = preparedLive
                preparedLive = null
                preparationExpiry?.cancel(); preparationExpiry = null
                // The prepared realtime session is taken over when it can still start. Otherwise
                // it is canceled and a new one is created.
                val executor = if (prepared?.canStartPrepared() == true) prepared else {
                    prepared?.cancel()
                    createLiveSession()
                }
                try {
                    live = executor
                    _ui.value = _ui.value.copy(
                        recording = true,
                        listeningPartial = "",
                        status = "Распознаём речь по мере произнесения…",
                        error = "",
                        liveCaption = RealtimeCaption()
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
                listeningPartial = "",
                status = "Слушаю · перевод после окончания записи",
                error = "",
                liveCaption = null
            )
        } catch (error: Exception) {
            _ui.value = _ui.value.copy(
                recording = false,
                error = error.message ?: "Микрофон недоступен"
            )
        }
    }

    /**
     * Does nothing unless recording. recording is cleared before the route-specific stop, so the
     * level callbacks stop at once.
     */
    fun stopRecording() {
        if (!_ui.value.recording) return
        _ui.value = _ui.value.copy(
            recording = false,
            status = "Дослушиваем перевод…"
        )
        if (recordingVerified) {
            finishVerifiedRecording()
            return
        }
        // Lets any buffered realtime audio start playing when the finger is released.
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
                    if (live === active) {
                        present(result, true, fromStream)
                    } else {
                        settings.add(result)
                        _ui.value = _ui.value.copy(history = settings.history())
                    }
                }

                _ui.value = _ui.value.copy(busy = true, error = "")
                try {
                    // The lambda runs when the session starts speaking, and only turns on
                    // voicePlaying while the session is current.
                    val result = session.finish {
                        if (live === session) {
                            _ui.value = _ui.value.copy(voicePlaying = true)
                        }
                    }
                    if (live === session) {
                        // No result, or an audio overrun, goes to recovery. A language switch or
                        // unsupported speech ends with a message. Otherwise the full WAV recording
                        // is translated again.
                        if (result == null || session.hasAudioOverrun()) {
                            if (session.hasLanguageSwitches()) {
                                session.stopPartialPlaybackAndCheckAudible()
                                throw IllegalStateException(
                                    "Язык сменился, но перевод не завершился. " +
                                        "Проверьте связь и повторите последние фразы"
                                )
                            }
                            val languagesUnsupported = withContext(Dispatchers.IO) {
                                session.hasUnsupportedSpeech()
                            }
                            if (languagesUnsupported) {
                                throw IllegalStateException(
                                    "Поддерживаются только русский и китайский языки. " +
                                        "Произнесите фразу по-русски или по-китайски"
                                )
                            }
                            // Without a recorded WAV there is nothing to recover from, and the
                            // turn ends with an error.
                            val wav = session.recordedWav()
                                ?: throw IllegalStateException(
                                    "Запись оборвалась или слишком длинная. " +
                                        "Перевод неполный — повторите фразу"
                                )
                            val fallbackSecurityReset =
                                session.stopPartialPlaybackAndCheckAudible()
                            // Every await can outlast the session. Each resume rechecks live, so
                            // an abort or a new turn stops recovery quietly.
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
                            // The flag returned by stopPartialPlaybackAndCheckAudible is passed as
                            // the streamed-audio flag, and it also chooses which of the two status
                            // lines follows.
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
                        // Timing from the live caption is recorded before validation, so it is
                        // kept even if the result is rejected. Null fields are passed through as
                        // null.
                        val timings = _ui.value.liveCaption
                        settings.recordRealtimeTiming(
                            timings?.firstSourceMs,
                            timings?.firstTranslationMs,
                            timings?.firstVoiceMs
                        )
                        val validated = validateVoiceTranslation(result)
                        commitVoice(session, validated, fromStream = session.hasStreamedVoice())
                        // The comparison reuses the session's recording. The flag stays set if no
                        // WAV is available.
                        if (diagnosticComparisonPending) {
                            session.recordedWav()?.let {
                                diagnosticComparisonPending = false
                                compareFullRecording(it, result)
                            }
                        }
                    }
                } catch (error: Exception) {
                    // Errors of a session that has stopped being current stay silent, because
                    // their UI state belongs to the newer session.
                    if (error is CancellationException) throw error
                    if (live === session) {
                        _ui.value = _ui.value.copy(
                            error = error.message ?: "Голосовой перевод не получен"
                        )
                    }
                } finally {
                    // Runs for every outcome. A session finishing in the background is forgotten
                    // here, and the current one is released and replaced by a new preparation.
                    finishingSessions.remove(session)
                    // The current translation is saved as the replay target only for a confirmed
                    // session that actually streamed voice.
                    if (live === session && session.wasConfirmed() && session.hasStreamedVoice()) {
                        lastStreamedSpeaker = session
                        lastStreamedTranslation = _ui.value.current
                    }
                    if (live === session) {
                        live = null
                        _ui.value = _ui.value.copy(
                            busy = false,
                            voicePlaying = false,
                            liveCaption = null,
                            latencySummary = settings.realtimeTimingSummary()
                        )
                        prepareNextVoice()
                    }
                }
            }
            return
        }
        // Route without live or verified sessions: the buffered recorder yields a WAV, which is
        // sent whole and validated like any other voice result.
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true, error = "")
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
                _ui.value = _ui.value.copy(busy = false)
            }
        }
    }

    /**
     * Central sink for every successful result: it saves to history, shows the result, and
     * increments translationSerial each time. voiceResultSerial is incremented only for voice
     * results.
     */
    internal fun present(
        result: TranslationResult,
        fromVoice: Boolean = false,
        streamedAudio: Boolean = false,
    ) {
        settings.add(result)
        _ui.value = _ui.value.copy(
            current = result,
            history = settings.history(),
            listeningPartial = "",
            status = if (result.engine.startsWith("openai")) {
                "Перевод готов"
            } else {
                "Переведено без интернета"
            },
            error = "",
            streamedAudioUsed = fromVoice && streamedAudio,
            translationSerial = _ui.value.translationSerial + 1,
            voiceResultSerial = _ui.value.voiceResultSerial + if (fromVoice) 1 else 0,
        )
    }

    /** Checks the streamed result against the full recording on the IO dispatcher. */
    private fun compareFullRecording(
        fileBytes: ByteArray,
        streamedResult: TranslationResult,
    ) {
        // Runs as a separate coroutine, so the voice turn finishes without waiting for the second
        // translation.
        viewModelScope.launch(Dispatchers.IO) {
            compareFullRecordingWork(fileBytes, streamedResult)
        }
    }

    /**
     * Unregisters the network callback, then stops output, all sessions, jobs, the recognizer,
     * recorder and offline translator, and deletes cached final audio.
     */
    override fun onCleared() {
        if (networkCallbackRegistered) {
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
        finishingSessions.forEach { it.cancel() }
        finishingSessions.clear()
        lastStreamedSpeaker?.mutePlayback()
        offlineSpeech.close()
        recorder.cancel()
        offline.close()
        super.onCleared()
    }

    /**
     * Cancellation runs on the calling IO dispatcher. The UI reset and the new preparation switch
     * to the main dispatcher, where the other state changes happen.
     */
    private suspend fun closeLiveSession(session: LiveTranslator, message: String) {
        session.cancel()
        withContext(Dispatchers.Main.immediate) {
            _ui.value = _ui.value.copy(
                recording = false,
                busy = false,
                inputLevel = 0f,
                listeningPartial = "",
                status = "Голосовая сессия завершена",
                error = message,
                voiceFinishing = false,
                preparingVoice = false,
                liveCaption = null,
            )
            prepareNextVoice()
        }
    }

    /**
     * Also cancels the recorder, because the verified route feeds the microphone directly into the
     * interpreter.
     */
    private suspend fun closeVerifiedSession(interpreter: ModernInterpreter, message: String) {
        interpreter.cancel()
        recorder.cancel()
        withContext(Dispatchers.Main.immediate) {
            _ui.value = _ui.value.copy(
                recording = false,
                busy = false,
                inputLevel = 0f,
                listeningPartial = "",
                status = "Голосовая сессия завершена",
                error = message,
                voiceFinishing = false,
                preparingVoice = false,
                liveCaption = null,
            )
            prepareNextVoice()
        }
    }

    /**
     * Shows a level only for the output generation that started the recorder and only while
     * recording.
     */
    private fun publishRecordingLevel(generation: Long, level: Float) {
        if (generation == finalGeneration && _ui.value.recording) {
            _ui.value = _ui.value.copy(inputLevel = level)
        }
    }

    /**
     * Like publishRecordingLevel, but also requires the verified route to be recording.
     */
    private fun applyRecordingLevel(recordingGeneration: Long, level: Float) {
        if (recordingGeneration == finalGeneration && _ui.value.recording && recordingVerified) {
            _ui.value = _ui.value.copy(inputLevel = level)
        }
    }

    private suspend fun awaitReadyDirectionCount(): Int = offline.readyDirectionCount()

    /**
     * Compares only counts: elapsed time, characters, Han and Latin letters, and translation
     * lengths. No text is logged, and a failure logs only the exception class name.
     */
    private suspend fun compareFullRecordingWork(wav: ByteArray, streamed: TranslationResult) {
        val started = SystemClock.elapsedRealtime()
        Log.i("RUZH_STREAM", "diagnostic_full_recording_started wav_bytes=${wav.size}")
        try {
            val whole = api.voice(wav)
            Log.i(
                "RUZH_STREAM",
                buildString {
                    append("diagnostic_full_recording_completed ")
                    append("elapsed_ms=").append(SystemClock.elapsedRealtime() - started)
                    append(" streamed_chars=").append(streamed.sourceText.length)
                    append(" whole_chars=").append(whole.sourceText.length)
                    append(" streamed_han=").append(streamed.sourceText.countHan())
                    append(" whole_han=").append(whole.sourceText.countHan())
                    append(" streamed_latin=").append(streamed.sourceText.countLatin())
                    append(" whole_latin=").append(whole.sourceText.countLatin())
                    append(" streamed_translation_chars=").append(streamed.translatedText.length)
                    append(" whole_translation_chars=").append(whole.translatedText.length)
                },
            )
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            Log.i("RUZH_STREAM", "diagnostic_full_recording_failed category=${error.javaClass.simpleName}")
        }
    }

    private fun detectSourceLanguage(source: String): String? =
        SupportedSpeechLanguage.detect(getApplication<Application>(), source)

    /**
     * Success, failure and cleanup each write state only while this download's generation is
     * current, so a canceled or replaced run changes nothing.
     */
    private suspend fun runOfflineDownload(generation: Long) {
        try {
            downloadOfflineWithProgress(generation)
            if (generation == offlineDownloadGeneration) {
                _ui.value = _ui.value.copy(
                    status = "Русский и китайский доступны офлайн",
                    offlineDownloadedThisSession = true,
                    offlineReadyDirections = 2,
                    offlineDownloadProgress = 100,
                )
            }
        } catch (cancelled: CancellationException) {
            // A cancelled download ends quietly; the state is reset below.
        } catch (e: Exception) {
            if (generation == offlineDownloadGeneration) {
                _ui.value = _ui.value.copy(error = "Не удалось загрузить офлайн-модели: ${e.message}")
            }
        } finally {
            if (generation == offlineDownloadGeneration) {
                offlineDownloadJob = null
                _ui.value = _ui.value.copy(offlineDownloading = false)
            }
        }
    }

    private suspend fun downloadOfflineWithProgress(generation: Long) {
        offline.download { ready ->
            // Progress from a superseded download is ignored.
            if (generation == offlineDownloadGeneration) {
                _ui.value = _ui.value.copy(
                    status = "$ready из 2 направлений готово",
                    offlineReadyDirections = ready,
                    offlineDownloadProgress = ready * 50,
                )
            }
        }
    }

    /**
     * Stops the recorder on IO, lets the session speak, waits for its final result, and presents
     * it only if the session is still current. Otherwise the late result is dropped and the
     * session canceled.
     */
    private suspend fun finishVerification(
        session: ModernInterpreter,
        generation: Long,
    ) {
        try {
            try {
                withContext(Dispatchers.IO) { stopRecorder() }
                session.releasePlayback()
                if (verifiedTranscription === session) {
                    _ui.value = _ui.value.copy(recording = false, busy = true)
                }
                val result = session.finish()
                if (verifiedTranscription === session) {
                    present(result, fromVoice = true, streamedAudio = true)
                    // Caching happens after presentation, so a replay of this result plays the
                    // cached WAV. The previous verified session is canceled because this one
                    // becomes lastModern.
                    cacheModernAudio(session, result, generation)
                    lastModern?.cancel()
                    lastModern = session
                    _ui.value = _ui.value.copy(status = "Перевод готов")
                } else {
                    session.cancel()
                }
            } catch (error: Exception) {
                // A failed or canceled finish always cancels the session, but only a current
                // session shows its error.
                session.cancel()
                if (error is CancellationException) throw error
                if (verifiedTranscription === session) {
                    _ui.value = _ui.value.copy(
                        error = error.message ?: "Перевод прервался"
                    )
                }
            }
        } finally {
            // Runs for every outcome, but only for a still-current session. The refresh picks up
            // the balance used by the turn, and a new session is prepared.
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

    private suspend fun translateResult(
        source: String,
    ): TranslationResult =
        offline.translate(source)

    /**
     * Any newly reported default network is treated as a route change. networkRouteChanged ignores
     * the one already in use.
     */
    private fun networkAvailable(network: Network) {
        networkRouteChanged(network)
    }

    private fun onNetworkLost(network: Network) {
        if (currentNetwork != network) return
        networkRouteChanged(null)
    }

    private suspend fun removeOfflineModels() {
        offline.deleteModels()
    }

    private fun stopRecorder(): ByteArray =
        recorder.stop()

    private suspend fun translateOffline(source: String): TranslationResult =
        offline.translate(source)

    /**
     * Stored in the cache "voice" folder with a random UUID name, so files never collide.
     * FinalSpeechAudio.wav wraps the raw PCM as WAV.
     */
    private fun writeModernSpeech(pcm: ByteArray): File {
        val directory = File(getApplication<Application>().cacheDir, "voice").apply { mkdirs() }
        return File(directory, "modern_${UUID.randomUUID()}.wav").also {
            it.writeBytes(FinalSpeechAudio.wav(pcm))
        }
    }

    /**
     * Same layout as writeModernSpeech, with a "typed_" file-name prefix.
     */
    private fun writeTypedSpeech(pcm: ByteArray): File {
        val directory = File(getApplication<Application>().cacheDir, "voice").apply { mkdirs() }
        return File(directory, "typed_${UUID.randomUUID()}.wav").also {
            it.writeBytes(FinalSpeechAudio.wav(pcm))
        }
    }

    /**
     * A nested class may write the outer class's private _ui. This one sets status to the reported
     * progress text.
     */
    private class VisualProgressUpdate(
        private val model: TranslatorViewModel,
        private val progress: String
    ) {
        fun update() {
            model._ui.value = model._ui.value.copy(status = progress)
        }
    }
}

// CJK unified ideographs (incl. extension A) and compatibility ideographs.
private fun String.countHan(): Int = count { it in '\u3400'..'\u9fff' || it in '\uF900'..'\uFAFF' }
/**
 * Counts only ASCII letters. For example, "Hello, мир" gives 5, because Cyrillic and other
 * accented letters are not counted.
 */
private fun String.countLatin(): Int = count { it in 'a'..'z' || it in 'A'..'Z' }
