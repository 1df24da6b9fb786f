package com.fenvero.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TranslatorViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SecureSettings(application)
    internal val api = TranslationApi(application, settings)
    internal val _ui = MutableStateFlow(TranslatorUiState())
    private var realtimeReady = false
    private var realtimeFailed = false
    private var gatewayLatencyMs: Long? = null
    internal var voiceScreenActive = false
    internal var foreground = false
    private var backgroundDisconnectJob: Job? = null
    private var healthJob: Job? = null
    private var transportMaintenanceJob: Job? = null
    private var preparationExpiry: Job? = null
    private var live: LiveTranslator? = null
    private var preparedLive: LiveTranslator? = null
    private var lastStreamedSpeaker: LiveTranslator? = null
    private val finishingSessions = mutableSetOf<LiveTranslator>()
    private var preparedTranscription: ModernInterpreter? = null
    internal var lastModern: ModernInterpreter? = null
    internal var verifiedTranscription: ModernInterpreter? = null
    private val preparationRetry = PreparationRetry()

    // Each callback only acts while this session is still the current (or prepared) one.
    private fun createVerifiedSession(): ModernInterpreter {
        // Declared before construction so each callback can compare against the very instance it
        // belongs to; events from a replaced session fail the identity checks and are ignored.
        lateinit var session: ModernInterpreter
        session = ModernInterpreter(
            api = api,
            scope = viewModelScope,
            onCaption = { caption ->
                if (verifiedTranscription === session) {
                    _ui.value = _ui.value.copy(
                        draft = caption.original,
                        status = caption.note,
                        caption = caption,
                    )
                }
            },
            onReadyChanged = { ready ->
                if (verifiedTranscription === session || preparedTranscription === session) {
                    realtimeReady = ready
                    realtimeFailed = !ready
                    _ui.value = _ui.value.copy(
                        connectionHealth = ConnectionHealth.reachable(gatewayLatencyMs, realtimeReady, realtimeFailed),
                    )
                    if (!ready) {
                        // A prepared session that loses readiness is dropped and its failure time
                        // recorded with the monotonic clock, so wall-clock changes cannot shift
                        // the retry timing.
                        if (preparedTranscription === session) {
                            discardPreparation()
                            preparationRetry.failed(SystemClock.elapsedRealtime())
                        }
                    } else {
                        preparationRetry.reset()
                    }
                }
            },
            onOutputChanged = { active ->
                if ((verifiedTranscription === session || lastModern === session) && voiceScreenActive) {
                    _ui.value = _ui.value.copy(
                        verifiedPreparing = false,
                        verifiedOutputActive = active,
                        verifiedOutputSeen = true,
                    )
                }
            },
            onFatalError = { message ->
                if (verifiedTranscription === session && voiceScreenActive) {
                    abortVerifiedSession(session, message)
                }
            },
            onPreparingTurn = { preparing ->
                if (verifiedTranscription === session && voiceScreenActive && !_ui.value.recording) {
                    _ui.value = _ui.value.copy(verifiedPreparing = preparing)
                }
            },
            onUsageRecorded = { usage -> CustomerBillingStore(getApplication<Application>()).save(usage) },
        )
        return session
    }

    fun setVoiceScreenActive(active: Boolean) {
        voiceScreenActive = active
        if (active) {
            prepareNextVoice()
        } else {
            // Every playback source, including sessions still finishing, is muted when the voice
            // screen goes away.
            stopFinalOutput()
            live?.mutePlayback()
            finishingSessions.forEach { it.mutePlayback() }
            lastStreamedSpeaker?.mutePlayback()
            if (_ui.value.recording) stopRecording()
        }
    }

    fun setForeground(visible: Boolean) {
        // Computed before foreground is overwritten, so only a background-to-foreground transition
        // resets the retry state.
        val returned = visible && !foreground
        foreground = visible
        // Every job is cancelled first, so repeated calls never leave two maintenance or health
        // loops running.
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
            transportMaintenanceJob = viewModelScope.launch {
                // Both loops also stop on their own once foreground turns false.
                while (foreground) {
                    prepareNextVoice()
                    delay(1_000L)
                }
            }
            healthJob = viewModelScope.launch {
                while (foreground) {
                    // Health probes are skipped while recording or busy; the check runs at most
                    // every 15 seconds.
                    if (!_ui.value.recording && !_ui.value.busy) {
                        refreshConnectionHealth()
                    }
                    delay(15_000)
                }
            }
        } else {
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

    private suspend fun refreshConnectionHealth() {
        val health = when {
            settings.offlineOnly ->
                ConnectionHealth(ConnectionQuality.OFFLINE, "Включён автономный режим")
            !settings.configured ->
                ConnectionHealth(ConnectionQuality.UNCONFIGURED, "Укажите шлюз и код доступа в настройках")
            !api.networkAvailable() -> {
                // Losing the network clears realtime readiness, so a later reachable result does
                // not report a stale ready session.
                realtimeReady = false
                ConnectionHealth(ConnectionQuality.NO_INTERNET, "Телефон не сообщает о подключении к интернету")
            }
            else -> try {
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

    private fun discardPreparation() {
        preparationExpiry?.cancel()
        preparationExpiry = null
        preparedLive?.cancel()
        preparedLive = null
        preparedTranscription?.cancel()
        preparedTranscription = null
        // Readiness is cleared only in verified mode with no verified session; a running verified
        // session keeps its readiness.
        if (settings.verifiedVoiceMode && verifiedTranscription == null) realtimeReady = false
    }

}
