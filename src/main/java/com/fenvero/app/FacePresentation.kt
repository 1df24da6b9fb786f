/*
 * Picks the text and translation flag for one face side: a Russian or Chinese panel overrides;
 * otherwise the source or target text by language, or blank.
 */
package com.fenvero.app

object FacePresentation {
    fun forLanguage(result: TranslationResult?, language: String): FaceSideCopy {
        if (result == null) return FaceSideCopy(text = "", isTranslation = false)
        val panel: String? = when (language) {
            "ru" -> result.russianPanel
            "zh" -> result.chinesePanel
            else -> null
        }
        // A panel counts as translation only in the target language.
        if (panel != null) return FaceSideCopy(panel, language == result.targetLanguage)
        return when (language) {
            result.sourceLanguage -> FaceSideCopy(result.sourceText, false)
            result.targetLanguage -> FaceSideCopy(result.translatedText, true)
            else -> FaceSideCopy("", false)
        }
    }
}
