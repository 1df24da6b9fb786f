/*
 * Classifies characters as Russian or Chinese script to take the last monolingual run of text,
 * filter text to one language, or merge two pieces without repeats.
 */
package com.fenvero.app

object RuZhSpeechParts {
    // Cyrillic letters count as Russian; CJK ideograph blocks count as Chinese.
    private fun language(c: Char): String? = when {
        c in 'А'..'я' || c == 'Ё' || c == 'ё' -> "ru"
        c in '\u3400'..'\u9FFF' || c in '\uF900'..'\uFAFF' -> "zh"
        else -> null
    }
    fun tail(text: String): Pair<String, String>? {
        var current: String? = null; var start = 0
        // Non-language characters never reset start, so it lands on the last run's first letter;
        // "Привет 你好世界再见啊" starts at 你 with seven ideographs, passing the six needed.
        text.forEachIndexed { i, ch -> language(ch)?.let { if (it != current) { current = it; start = i } } }
        val lang = current ?: return null
        val tail = text.substring(start)
        val count = tail.count { language(it) == lang }
        return if (count >= if (lang == "zh") 6 else 12) lang to tail else null
    }
    fun only(text: String, wanted: String): String {
        val out = StringBuilder(); var current: String? = null
        text.forEach { ch ->
            val lang = language(ch); if (lang != null) current = lang
            // Punctuation and digits follow the preceding run; other letters, such as Latin, are
            // dropped.
            if (current == wanted && (lang != null || !ch.isLetter())) out.append(ch)
        }
        return out.toString().trim()
    }
    fun join(first: String, second: String): String {
        val a = first.trim(); val b = second.trim()
        return when {
            a.isEmpty() -> b
            b.isEmpty() || a == b -> a
            b.startsWith(a) -> b
            a.endsWith(b) -> a
            else -> "$a\n\n$b"
        }
    }
}
