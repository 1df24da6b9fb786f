/*
 * Classifies text as Russian or Chinese by counting basic Cyrillic letters (including Ё/ё) and Han
 * ideographs, then derives every other answer from that single detection. It picks the translation
 * source and target, flags a panel that holds the other language, spots text in neither script,
 * and checks that a translation result matches its requested languages.
 */
package com.fenvero.app

object InputLanguagePolicy {
    fun detect(text: String): String? {
        var cyrillic = 0
        var han = 0
        for (character in text) {
            if (character in 'А'..'я' || character == 'Ё' || character == 'ё') cyrillic++
            if (character in '\u3400'..'\u9fff' || character in '\uf900'..'\ufaff') han++
        }
        // A script wins only with at least twice the other's count. For "你好 Привет", han=2 and
        // cyrillic=6, so zh fails (2 < 12) and ru holds (6 ≥ 2 and 6 ≥ 4). Mixed text with neither
        // side dominant gives null.
        return when {
            han > 0 && han >= cyrillic * 2 -> "zh"
            cyrillic >= 2 && cyrillic >= han * 2 -> "ru"
            else -> null
        }
    }

    /**
     * Falls back to the selected field only when it is "ru" or "zh", and otherwise to "ru".
     */
    fun source(text: String, selectedField: String? = null): String =
        detect(text) ?: selectedField.takeIf { it == "ru" || it == "zh" } ?: "ru"

    fun target(text: String, selectedField: String? = null): String =
        if (source(text, selectedField) == "ru") "zh" else "ru"

    fun isWrongPanel(text: String, panel: String): Boolean {
        // Undetected text is never reported as sitting in the wrong panel.
        val detected = detect(text) ?: return false
        return detected != panel
    }

    fun unsupportedSpeech(text: String): Boolean {
        if (detect(text) != null) return false
        val hasSupportedScript = text.any {
            it in 'А'..'я' || it == 'Ё' || it == 'ё' || it in '\u3400'..'\u9fff' || it in '\uf900'..'\ufaff'
        }
        // Reached only when detection failed. A single Cyrillic letter returns false because it is
        // a supported script, while Latin "ok" returns true because it has two letters and no
        // Cyrillic or Han.
        return !hasSupportedScript && text.count { it.isLetter() } >= 2
    }

    // Text mixing Cyrillic and Han has no clear language.
    private fun clearScript(text: String): String? {
        val hasCyrillic = text.any { it in 'А'..'я' || it == 'Ё' || it == 'ё' }
        val hasHan = text.any { it in '\u3400'..'\u9fff' || it in '\uf900'..'\ufaff' }
        return if (hasCyrillic && hasHan) null else detect(text)
    }

    fun resultMatchesSource(
        sourceText: String,
        translatedText: String,
        sourceLanguage: String,
        targetLanguage: String,
    ): Boolean {
        val detectedSource = clearScript(sourceText)
        val detectedTarget = clearScript(translatedText)
        // A null detection, such as for mixed or too short text, does not veto the result. Only a
        // clear detection of the wrong language does.
        return sourceLanguage in setOf("ru", "zh") && targetLanguage in setOf("ru", "zh") &&
            sourceLanguage != targetLanguage &&
            (detectedSource == null || detectedSource == sourceLanguage) &&
            (detectedTarget == null || detectedTarget == targetLanguage)
    }
}
