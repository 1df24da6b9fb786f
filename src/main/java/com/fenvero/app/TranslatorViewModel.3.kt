package com.fenvero.app

import android.app.Application
import android.net.Network
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TranslatorViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SecureSettings(application)
    private val sessionConfigured = settings.configured
    private val customer = CustomerAccount(settings)
    private val api = TranslationApi(if (sessionConfigured) application else null)
    private val recorder = AudioCapture(application)
    private val preparationRetry = PreparationRetry()
    private val _ui = MutableStateFlow(TranslatorUiState())
    private val liveText = LiveTextTranslation(api, viewModelScope)
    private var live: LiveTranslator? = null
    private var preparedLive: LiveTranslator? = null
    private var verifiedTranscription: ModernInterpreter? = null
    private var currentNetwork: Network? = null
    private var accountGeneration = 0L
    private var recordingVerified = false
    private var finalGeneration = 0L
    private var realtimeReady = false
    private var realtimeFailed = false
    private var gatewayLatencyMs: Long? = null
    private var savedTextResultTime: Long? = null
    fun logoutCustomer() {
        accountGeneration++
        discardPreparation()
        stopFinalOutput()
        verifiedTranscription?.cancel(); verifiedTranscription = null; recordingVerified = false
        // Cancelling the recorder runs on the IO dispatcher, keeping the caller's thread
        // unblocked.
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
            // This reset runs whether the logout request succeeded or failed.
            _ui.value = _ui.value.copy(
                languagePair = null,
                customer = CustomerState(),
                voicePreparing = false
            )
        }
    }
    fun editText(text: String, language: String, composing: Boolean = false, compositionStart: Int? = null, compositionEnd: Int? = null) = liveText.edit(text, language, composing, compositionStart, compositionEnd)
    fun retryText() = liveText.retry()
    fun pauseText() {
        liveText.pause()
        // Saved only when the result still matches the draft, ignoring surrounding whitespace, and
        // its time differs from the last saved result. Repeated pauses therefore add one history
        // entry.
        val pending = liveText.state.result?.takeIf {
            it.sourceText.trim() == liveText.state.draft.trim() &&
                (savedTextResultTime == null || it.time != savedTextResultTime)
        }
        if (pending != null) {
            settings.add(pending); savedTextResultTime = pending.time
            _ui.value = _ui.value.copy(history = settings.history())
        }
    }

    fun networkRouteChanged(network: Network?) {
        // The same route reported again is ignored, so duplicate callbacks never tear down
        // sessions.
        if (currentNetwork == network) return
        currentNetwork = network
        Log.i("RUZH_FINAL", "network_route_changed connected=${network != null} recording=${_ui.value.recording}")
        api.dropIdleConnections(); ModernInterpreter.dropIdleConnections()
        // Only a session that is recording, busy or finishing is aborted; an idle one is kept.
        live?.takeIf { _ui.value.recording || _ui.value.busy || _ui.value.voiceFinishing }?.let {
            abortLiveSession(it, "Сеть изменилась. Фраза отменена — повторите её")
        }
        verifiedTranscription?.let { abortVerifiedSession(it, "Сеть изменилась. Фраза отменена — повторите её") }
        // Retry backoff, latency and readiness describe the old route, so they are cleared before
        // preparing again.
        discardPreparation(); preparationRetry.reset(); gatewayLatencyMs = null
        realtimeReady = false; realtimeFailed = false
        _ui.value = _ui.value.copy(
            connectionHealth = ConnectionHealth(message = "Сеть изменилась. Проверяем новое соединение"),
            status = if (_ui.value.recording && recordingVerified) "Сеть изменилась. Проверяю поток…" else _ui.value.status
        )
        prepareNextVoice()
    }
    private fun abortLiveSession(source: LiveTranslator, message: String) {
        // The identity check makes aborts idempotent: a repeated call, or one from a replaced
        // session, does nothing.
        if (live !== source) return
        live = null
        viewModelScope.launch(Dispatchers.IO) { closeLiveSession(source, message) }
    }
    private fun abortVerifiedSession(source: ModernInterpreter, message: String) {
        if (verifiedTranscription !== source) return
        verifiedTranscription = null; recordingVerified = false; finalGeneration++
        viewModelScope.launch(Dispatchers.IO) { closeVerifiedSession(source, message) }
    }

    private fun createLiveSession(): LiveTranslator {
        // The callbacks compare against this instance, so it must be assigned before any of them
        // runs. A callback fired during construction would throw
        // UninitializedPropertyAccessException.
        lateinit var created: LiveTranslator
        created = LiveTranslator(
            application = getApplication<Application>(),
            api = api,
            scope = viewModelScope,
            captureObservedLevel = false,
            onReady = { ready ->
                // Ignore callbacks from sessions that are neither active nor prepared anymore.
                if (live !== created && preparedLive !== created) return@LiveTranslator
                realtimeReady = ready
                realtimeFailed = !ready
                _ui.value = _ui.value.copy(
                    connectionHealth = ConnectionHealth.reachable(gatewayLatencyMs, realtimeReady, realtimeFailed)
                )
                if (ready) preparationRetry.reset() else if (preparedLive === created && !created.canStartPrepared()) {
                    // A prepared session that reports not ready and cannot start is dropped. The
                    // failure time uses elapsedRealtime, which wall-clock changes do not affect.
                    discardPreparation()
                    preparationRetry.failed(SystemClock.elapsedRealtime())
                }
            },
            onLevel = { level ->
                if (live === created && _ui.value.recording) _ui.value = _ui.value.copy(micLevel = level)
            },
            onAbort = { message ->
                if (live === created) abortLiveSession(created, message)
            },
            onLiveCaption = { caption ->
                if (live === created) _ui.value = _ui.value.copy(
                    original = caption.original,
                    status = caption.note,
                    lineResult = caption
                )
            }
        )
        return created
    }
}
