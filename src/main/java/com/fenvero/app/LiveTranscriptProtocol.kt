/*
 * Tracks one speech recognition item through streamed deltas, a single commit, its acknowledgement
 * and the final text. require or check throws when ids mix, the text grows too long or steps come
 * out of order.
 */
package com.fenvero.app

class LiveTranscriptProtocol {
    private var item: String? = null
    private var commitSent = false
    var partial = ""
        private set
    var finalText: String? = null
        private set

    /**
     * The first non-blank id is pinned, and any later different id fails the check.
     */
    private fun match(id: String) {
        require(id.isNotBlank()) { "Нет идентификатора распознавания" }
        check(item == null || item == id) {
            "Распознавание неожиданно разделило запись"
        }
        item = id
    }

    fun delta(id: String, text: String): String {
        if (finalText != null) return partial
        match(id)
        require(partial.length + text.length <= 10_000) { "Распознанный текст слишком длинный" }
        partial += text
        return partial
    }

    fun commit() {
        check(!commitSent) { "Запись уже отправлена" }
        commitSent = true
    }

    fun committed(id: String) {
        check(commitSent) { "Неожиданное завершение записи" }
        match(id)
    }

    fun completed(id: String, text: String): String {
        // Once final text exists, later completions and deltas return it unchanged, skipping all
        // checks.
        finalText?.let { return it }
        check(commitSent) { "Распознавание завершилось до конца записи" }
        match(id)
        require(text.isNotBlank() && text.length <= 10_000) { "Речь не распознана или слишком длинная" }
        finalText = text
        partial = text
        return text
    }
}
