/*
 * Holds the whole translator screen state as one immutable value, covering text, voice, photo,
 * document, offline-model, connection and display settings, so one instance describes everything
 * shown at once. As a data class, it is changed by copying with new field values, and equality
 * compares every field.
 */
package com.fenvero.app

import android.graphics.Bitmap
import android.net.Uri

/**
 * Every field has a default, so the no-argument constructor gives the starting state: nothing
 * translated, all flags off except realtimeVoice, autoSpeakAfterVoice and autoSpeakFaceMode,
 * counters and serials at zero, speech speed from VoicePlayback.SPEED and font size 14 sp.
 */
data class TranslatorUiState(
    val current: TranslationResult? = null,
    val account: CustomerState = CustomerState(),
    val liveText: LiveTextState = LiveTextState(),
    val photoAsset: TranslatedAsset? = null,
    val selectedPhoto: Uri? = null,
    val photoPreview: Bitmap? = null,
    val documentAssets: List<TranslatedAsset> = emptyList(),
    val documentAsset: TranslatedAsset? = null,
    val history: List<TranslationResult> = emptyList(),
    val busy: Boolean = false,
    val voiceFinishing: Boolean = false,
    val recording: Boolean = false,
    val inputLevel: Float = 0f,
    val listeningPartial: String = "",
    val status: String = "Готов к переводу",
    val error: String = "",
    val configured: Boolean = false,
    val offlineOnly: Boolean = false,
    val realtimeVoice: Boolean = true,
    val verifiedVoiceMode: Boolean = false,
    val preparingVoice: Boolean = false,
    val voicePlaying: Boolean = false,
    val liveCaption: RealtimeCaption? = null,
    val latencySummary: String = "",
    val connectionCheck: String = "Не проверено",
    val connectionHealth: ConnectionHealth = ConnectionHealth(),
    val checkingConnection: Boolean = false,
    val endpoint: String = "",
    val offlineDownloading: Boolean = false,
    val offlineDeleting: Boolean = false,
    val offlineDownloadedThisSession: Boolean = false,
    val offlineReadyDirections: Int = 0,
    val offlineDownloadProgress: Int = 0,
    val autoSpeakAfterVoice: Boolean = true,
    val preferMaleVoice: Boolean = false,
    val translationSpeechSpeed: Float = VoicePlayback.SPEED,
    val translationFontSizeSp: Int = 14,
    val streamedAudioUsed: Boolean = false,
    val voiceResultSerial: Long = 0L,
    val faceMode: Boolean = false,
    val autoSpeakFaceMode: Boolean = true,
    val translationSerial: Long = 0L,
)
