/*
 * Wraps one private SharedPreferences file: every getter reads the stored value on each access,
 * and every write goes out asynchronously through apply(), so this object caches nothing.
 * Translation history and realtime timings are each stored as a single string entry and rewritten
 * whole on every change.
 */
package com.fenvero.app

import android.content.Context
import org.json.JSONArray

/**
 * The app's settings in private SharedPreferences. There is no built-in service address: until
 * one is stored the app is unconfigured. The realtime speech service address defaults to the one
 * LiveTranslator names.
 */
class SecureSettings(context: Context) {
    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Service address without a trailing slash, so paths are appended as url + "/api/…". */
    val url: String
        get() = prefs.getString(KEY_URL, "").orEmpty()

    /**
     * A stored realtime address wins even when blank, because only a missing key falls back to
     * LiveTranslator.MODEL_URL.
     */
    val realtimeUrl: String
        get() = prefs.getString(KEY_REALTIME_URL, null) ?: LiveTranslator.MODEL_URL

    val configured: Boolean
        get() = url.isNotBlank()

    fun token(): String = prefs.getString(KEY_TOKEN, "").orEmpty()

    val hasToken: Boolean
        get() = token().isNotBlank()

    fun clearToken() = prefs.edit().remove(KEY_TOKEN).apply()

    /** A blank endpoint or token keeps the stored one. */
    fun save(endpoint: String, token: String) {
        val address = endpoint.trim().trimEnd('/')
        // An empty address skips the scheme check and is not written, which keeps the rule that
        // blank input leaves the old value.
        if (address.isNotEmpty() && !address.startsWith("https://") && !address.startsWith("http://")) {
            throw IllegalArgumentException("Адрес сервиса должен начинаться с https:// или http://")
        }
        // Both writes go through one editor and one apply(), and the token is stored trimmed.
        prefs.edit().apply {
            if (address.isNotEmpty()) putString(KEY_URL, address)
            if (token.isNotBlank()) putString(KEY_TOKEN, token.trim())
        }.apply()
    }

    var offlineOnly: Boolean
        get() = prefs.getBoolean("offline_only", false)
        set(value) = prefs.edit().putBoolean("offline_only", value).apply()

    var realtimeVoice: Boolean
        get() = prefs.getBoolean("realtime_voice", true)
        set(value) = prefs.edit().putBoolean("realtime_voice", value).apply()

    var verifiedVoiceMode: Boolean
        get() = prefs.getBoolean("verified_voice", false)
        set(value) = prefs.edit().putBoolean("verified_voice", value).apply()

    var faceMode: Boolean
        get() = prefs.getBoolean("face_mode", false)
        set(value) = prefs.edit().putBoolean("face_mode", value).apply()

    var autoSpeakFaceMode: Boolean
        get() = prefs.getBoolean("auto_speak_face", true)
        set(value) = prefs.edit().putBoolean("auto_speak_face", value).apply()

    var autoSpeakAfterVoice: Boolean
        get() = prefs.getBoolean("auto_speak_voice", true)
        set(value) = prefs.edit().putBoolean("auto_speak_voice", value).apply()

    var preferMaleVoice: Boolean
        get() = prefs.getBoolean("male_voice", false)
        set(value) = prefs.edit().putBoolean("male_voice", value).apply()

    /** Kept within 0.8–1.5. */
    var translationSpeechSpeed: Float
        get() = prefs.getFloat("speech_speed", VoicePlayback.SPEED).coerceIn(0.8f, 1.5f)
        set(value) = prefs.edit().putFloat("speech_speed", value.coerceIn(0.8f, 1.5f)).apply()

    /** Kept within 12–20 sp. */
    var translationFontSizeSp: Int
        get() = prefs.getInt("font_size", 14).coerceIn(12, 20)
        set(value) = prefs.edit().putInt("font_size", value.coerceIn(12, 20)).apply()

    /** Newest first. */
    fun history(): List<TranslationResult> {
        val array = JSONArray(prefs.getString(KEY_HISTORY, "[]"))
        // add puts new entries first, so index 0 is the latest; a malformed stored string makes
        // the JSONArray constructor throw.
        return (0 until array.length()).map { TranslationResult.fromJson(array.getJSONObject(it)) }
    }

    /**
     * Prepends the new result and keeps the first 100, so the oldest entries drop off; equal
     * entries are not merged.
     */
    fun add(result: TranslationResult) = writeHistory((listOf(result) + history()).take(HISTORY_LIMIT))

    /**
     * Removes every entry equal to result, so duplicates go together; equality is
     * TranslationResult's equals.
     */
    fun remove(result: TranslationResult) = writeHistory(history().filterNot { it == result })

    fun clearHistory() = prefs.edit().remove(KEY_HISTORY).apply()

    private fun writeHistory(entries: List<TranslationResult>) =
        prefs.edit().putString(KEY_HISTORY, JSONArray(entries.map { it.toJson() }).toString()).apply()

    fun recordRealtimeTiming(firstSourceMs: Long?, firstTranslationMs: Long?, firstVoiceMs: Long?) {
        // One row per turn, for example "420,910," when no voice time was recorded, because a null
        // becomes an empty field.
        val line = listOf(firstSourceMs, firstTranslationMs, firstVoiceMs).joinToString(",") { it?.toString().orEmpty() }
        // The newest row goes first, only 20 rows are kept, and rows are joined with ";".
        val kept = (listOf(line) + timings()).take(TIMING_LIMIT)
        prefs.edit().putString(KEY_TIMINGS, kept.joinToString(";")).apply()
    }

    /** Averages of the recorded streamed turns; empty until one is recorded. */
    fun realtimeTimingSummary(): String {
        val rows = timings().map { row -> row.split(",").map { it.toLongOrNull() } }
        if (rows.isEmpty()) return ""
        // Averages only the rows that have a number at that position, so "420,,1200" counts toward
        // text and voice but not translation; a column with no numbers shows a dash.
        fun average(index: Int) = rows.mapNotNull { it.getOrNull(index) }.takeIf { it.isNotEmpty() }?.average()?.toLong()?.let { "$it мс" } ?: "—"
        return "Потоковый перевод (${rows.size} фраз): текст ${average(0)}, перевод ${average(1)}, голос ${average(2)}"
    }

    /**
     * Blank pieces are filtered out, so an empty stored string gives an empty list rather than one
     * empty row.
     */
    private fun timings(): List<String> = prefs.getString(KEY_TIMINGS, "").orEmpty().split(";").filter { it.isNotBlank() }

    companion object {
        const val PREFERENCES = "ruzh_settings"
        const val KEY_URL = "url"
        const val KEY_REALTIME_URL = "realtime_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_HISTORY = "history"
        private const val KEY_TIMINGS = "realtime_timings"
        private const val HISTORY_LIMIT = 100
        private const val TIMING_LIMIT = 20
    }
}
