/*
 * Immutable snapshot of a realtime caption: original and translated text, optional language codes,
 * first-event timings and per-language panels, plus a status note.
 */
package com.fenvero.app

data class RealtimeCaption(
    val original: String = "",
    val translation: String = "",
    val sourceLanguage: String? = null, val targetLanguage: String? = null,
    val firstSourceMs: Long? = null, val firstTranslationMs: Long? = null,
    val firstVoiceMs: Long? = null, val russianPanel: String? = null,
    val chinesePanel: String? = null, val note: String = "Определяем язык…",
)
