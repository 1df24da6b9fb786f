/*
 * Accepts a result only for a ru→zh or zh→ru route whose texts are not detected in the wrong
 * language.
 */
package com.fenvero.app

object RealtimeResultQuality {
    fun matchesLanguages(
        sourceText: String,
        translatedText: String,
        sourceLanguage: String,
        targetLanguage: String,
    ): Boolean {
        if (sourceLanguage == targetLanguage) return false
        if (setOf(sourceLanguage, targetLanguage) != setOf("ru", "zh")) return false
        val observedOriginal = RealtimeRouteLogic.sourceFromTranscript(sourceText)
        val observedTranslation = RealtimeRouteLogic.sourceFromTranscript(translatedText)
        // A text whose language is not detected (null) still passes; only a detected language in
        // the wrong role fails.
        return (observedOriginal == null || observedOriginal == sourceLanguage) &&
            (observedTranslation == null || observedTranslation == targetLanguage)
    }
}
