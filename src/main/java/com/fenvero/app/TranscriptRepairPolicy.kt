/*
 * Decides whether a new transcript candidate should replace the current original text, returning
 * the trimmed candidate or null to keep the original.
 */
package com.fenvero.app

import java.util.Locale

object TranscriptRepairPolicy {
    fun repairedOriginal(original: String, candidate: String, sourceLanguage: String): String? {
        val currentText = original.trim()
        val incomingText = candidate.trim()
        if (incomingText.isBlank() || sourceLanguage !in setOf("ru", "zh")) return null

        val detectedLanguage = InputLanguagePolicy.detect(incomingText)
        // A null detection passes, and only a different detected language rejects.
        if (detectedLanguage != null && detectedLanguage != sourceLanguage) return null

        val current = currentText.comparable()
        val incoming = incomingText.comparable()

        // Accept only a clearly longer text that starts like the current one.
        if (incoming.length <= current.length + 1) return null
        // For example, "Hello!" compares as "hello", so a candidate must start with "hell" and
        // compare longer than six characters.
        if (current.length >= 4 && !incoming.startsWith(current.take(4))) return null
        return incomingText
    }

    /**
     * Ignores case, punctuation and spaces so only letters and digits are measured and matched.
     */
    private fun String.comparable(): String =
        lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
}
