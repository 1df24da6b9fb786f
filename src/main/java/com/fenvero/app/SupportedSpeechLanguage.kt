/*
 * Detects whether a text is Russian or Chinese using the platform text classifier, and returns
 * "ru", "zh" or null.
 */
package com.fenvero.app

import android.content.Context
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLanguage

object SupportedSpeechLanguage {
    fun detect(context: Context, text: String): String? {
        if (text.isBlank() || InputLanguagePolicy.unsupportedSpeech(text)) return null
        return try {
            val classifier = context.getSystemService(TextClassificationManager::class.java)
                ?.textClassifier ?: return null
            val result = classifier.detectLanguage(TextLanguage.Request.Builder(text).build())
            // Only the top hypothesis is checked, so a lower-ranked ru or zh locale never counts.
            if (result.localeHypothesisCount == 0) return null
            val locale = result.getLocale(0)
            locale.language.takeIf {
                // For example, "ru" at 0.49 gives null and at 0.50 gives "ru".
                it in setOf("ru", "zh") && result.getConfidenceScore(locale) >= 0.50f
            }
        } catch (e: Exception) {
            // A missing service or a classifier failure yields null, the same as an unsure result.
            null
        }
    }
}
