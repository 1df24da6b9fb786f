/*
 * Stores each account's billing history as a JSON array in a no-backup file named from the saved
 * e-mail. Reads and writes run under one shared lock, and save merges a value into the entry with
 * the same id or appends it. attach and receipt build partial entries and pass them to save.
 */
package com.fenvero.app

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CustomerBillingStore(private val context: Context) {
    companion object {
        /**
         * Lives in the companion, so every instance shares it.
         */
        private val lock = Any()
    }

    // One history file per account, named by the SHA-256 of the stored e-mail.
    private fun file(): File {
        val email = context.getSharedPreferences("ruzh_customer", Context.MODE_PRIVATE).getString("email", "").orEmpty()
        // Each digest byte becomes two hex digits, giving 64 characters.
        val key = MessageDigest.getInstance("SHA-256").digest(email.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(context.noBackupFilesDir, "billing_$key.json")
    }

    private fun read(f: File): MutableList<JSONObject> {
        if (!f.exists()) return mutableListOf()
        val array = JSONArray(f.readText())
        return (0 until array.length()).mapTo(mutableListOf()) { array.getJSONObject(it) }
    }

    fun entries(): List<JSONObject> = synchronized(lock) {
        // Newest first; a missing createdAt counts as 0.
        read(file()).sortedByDescending { it.optLong("createdAt") }
    }

    fun save(value: JSONObject) {
        synchronized(lock) {
            val id = value.optString("id")
            // Entries are keyed by id, so values without one are dropped.
            if (id.isBlank()) return
            val f = file()
            val all = read(f)
            // Keys from value overwrite and the others stay: {id:a, state:open, source:x} saved
            // with {id:a, state:closed} gives {id:a, state:closed, source:x}.
            val target = all.firstOrNull { it.optString("id") == id } ?: JSONObject().put("id", id)
            value.keys().forEach { key -> target.put(key, value.get(key)) }
            if (all.none { it.optString("id") == id }) all.add(target)
            // Write to a temporary file first, then move it over the real one.
            val temp = File("${f.path}.tmp")
            temp.writeText(JSONArray(all).toString())
            // error throws IllegalStateException when the move fails.
            if (!temp.renameTo(f)) error("Не удалось сохранить историю списаний")
        }
    }

    fun attach(ids: List<String>, original: File, translated: File, mime: String) {
        val directory = File(context.noBackupFilesDir, "billing-assets").also { it.mkdirs() }
        // One token names both copies, and every id gets the same paths.
        val token = UUID.randomUUID().toString()
        val originalCopy = File(directory, "${token}_original.${original.extension}")
        original.copyTo(originalCopy)
        val translatedCopy = File(directory, "${token}_translated.${translated.extension}")
        translated.copyTo(translatedCopy)
        ids.forEach { save(JSONObject().put("id", it).put("originalFile", originalCopy.absolutePath).put("translatedFile", translatedCopy.absolutePath).put("mimeType", mime)) }
    }

    fun receipt(data: JSONObject, payload: JSONObject) {
        val entry = data.optJSONObject("billing") ?: return
        val kind = entry.optString("kind", "text")
        // Falls back from data.sourceText to payload.text, then to joined blocks: for photos,
        // data's source fields or a fixed caption; otherwise, payload's text fields.
        entry.put("source", data.optString("sourceText").ifBlank { payload.optString("text").ifBlank { if (kind == "photo") joinBlocks(data.optJSONArray("blocks"), "source").ifBlank { "Перевод фотографии" } else joinBlocks(payload.optJSONArray("blocks"), "text") } })
        entry.put("translation", data.optString("translatedText").ifBlank { joinBlocks(data.optJSONArray("blocks"), if (kind == "photo") "translated" else "text") })
        entry.put("state", "closed")
        save(entry)
    }

    /**
     * A null array gives an empty result, and blank values are skipped, so texts a, blank, b join
     * as a and b on two lines.
     */
    private fun joinBlocks(array: JSONArray?, key: String): String = array?.let { json ->
        (0 until json.length()).map { json.getJSONObject(it).optString(key) }.filter { it.isNotBlank() }.joinToString("\n")
    }.orEmpty()
}
