package com.fenvero.app

/**
 * The capture, frame and playback flags default to true, so callers that omit them are judged only
 * on server state, language and texts.
 */
object RealtimeCompletionPolicy {
    /**
     * A turn may be committed only when capture was flushed, all frames were sent,
     * playback stayed healthy and the server closed the turn without a failure,
     * the target language is Russian or Chinese, and both texts are non-blank.
     */
    fun canCommit(
        serverClosed: Boolean,
        failed: Boolean,
        targetLanguage: String?,
        sourceText: String,
        translatedText: String,
        captureFlushed: Boolean = true,
        allFramesSent: Boolean = true,
        playbackHealthy: Boolean = true,
    ) = captureFlushed && allFramesSent && playbackHealthy && serverClosed && !failed &&
        (targetLanguage == "ru" || targetLanguage == "zh") &&
        sourceText.isNotBlank() && translatedText.isNotBlank()
}
