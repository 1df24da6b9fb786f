package com.fenvero.app

/**
 * Decides whether translated speech is played from buffered realtime audio or spoken by system TTS.
 */
internal object VoiceDeliveryPolicy {
    fun useBufferedRealtimeAudio(
        autoSpeak: Boolean,
        faceMode: Boolean,
        faceAutoSpeak: Boolean,
        preferMaleSystemVoice: Boolean
    ): Boolean {
        // In face mode, speech plays only with faceAutoSpeak; a male system voice preference
        // forces TTS.
        val allowed = autoSpeak && (!faceMode || faceAutoSpeak)
        return allowed && !preferMaleSystemVoice
    }

    /**
     * Skipped when streamed audio already played, so the translation is not spoken twice.
     */
    fun shouldSpeakSystemTts(
        newVoiceTranslation: Boolean,
        streamedAudioUsed: Boolean,
        autoSpeak: Boolean,
        faceMode: Boolean,
        faceAutoSpeak: Boolean,
        engine: String?
    ): Boolean = newVoiceTranslation &&
        autoSpeak &&
        !streamedAudioUsed &&
        (!faceMode || faceAutoSpeak)
}
