/*
 * Holds one translation with its languages, engine, timestamp and optional panel and speech texts,
 * and turns it into export text or a JSON object and back. toJson writes absent optional fields as
 * JSON null, and fromJson turns blank or "null" text back into Kotlin null, so those fields stay
 * absent after a round trip.
 */
package com.fenvero.app

import org.json.JSONObject

data class TranslationResult(
    val sourceText: String,
    val translatedText: String,
    val sourceLanguage: String,
    val targetLanguage: String,
    val engine: String = "openai",
    val time: Long = System.currentTimeMillis(),
    val russianPanel: String? = null,
    val chinesePanel: String? = null,
    val speechText: String? = null
) {
    /** Both language panels when present, otherwise the source text followed by the translation */
    fun exportText(): String {
        // Both panels must be present; with only one set, the export falls back to source plus
        // translation.
        if (russianPanel != null && chinesePanel != null) {
            return "РУССКИЙ\n$russianPanel\n\n中文\n$chinesePanel"
        }
        return "$sourceText\n\n$translatedText"
    }

    fun toJson(): JSONObject = JSONObject()
        .put("sourceText", sourceText)
        .put("translatedText", translatedText)
        .put("sourceLanguage", sourceLanguage)
        .put("targetLanguage", targetLanguage)
        .put("engine", engine)
        .put("time", time)
        .put("russianPanel", russianPanel ?: JSONObject.NULL)
        .put("chinesePanel", chinesePanel ?: JSONObject.NULL)
        .put("speechText", speechText ?: JSONObject.NULL)

    companion object {
        // A missing language, engine or time gets a default, and time then becomes the moment of
        // reading rather than of creation.
        fun fromJson(json: JSONObject): TranslationResult = TranslationResult(
            sourceText = json.optString("sourceText"),
            translatedText = json.optString("translatedText"),
            sourceLanguage = json.optString("sourceLanguage", "ru"),
            targetLanguage = json.optString("targetLanguage", "zh"),
            engine = json.optString("engine", "openai"),
            time = json.optLong("time", System.currentTimeMillis()),
            russianPanel = json.optString("russianPanel").takeIf { it.isNotBlank() && it != "null" },
            chinesePanel = json.optString("chinesePanel").takeIf { it.isNotBlank() && it != "null" },
            speechText = json.optString("speechText").takeIf { it.isNotBlank() && it != "null" }
        )
    }
}
