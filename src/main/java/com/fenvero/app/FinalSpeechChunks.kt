/*
 * Turns text into spoken audio by posting each piece from FinalSpeechAudio.chunks to the speech
 * endpoint in order, checking each reply and saving it as its own .ogg file under the cache voice
 * folder. The call in flight is stored in finalSpeechCall while it runs. A byte counter shared by
 * all pieces caps the total size. Any failure deletes the files already written before rethrowing.
 */
package com.fenvero.app

import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun TranslationApi.finalSpeech(text: String): List<File> {
    // Blank text or text over 16000 characters throws IllegalArgumentException before any request
    // is made.
    require(text.isNotBlank() && text.length <= 16000) { "Текст озвучки пустой или слишком длинный" }
    val startedAt = SystemClock.elapsedRealtime()
    val files = mutableListOf<File>()
    var totalBytes = 0
    try {
    FinalSpeechAudio.chunks(text).forEach { chunk ->
        currentCoroutineContext().ensureActive()
        val request = Request.Builder()
            .url(settings.url + "/api/speech-final-opus")
            .header("Authorization", "Bearer " + settings.token())
            .header("Cache-Control", "no-store")
            .post(JSONObject().put("text", chunk).put("voice", "onyx").put("delivery", "complete").toString().toRequestBody("application/json".toMediaType()))
            .build()
        val call = client.newCall(request)
        finalSpeechCall = call
        val requestStartedAt = SystemClock.elapsedRealtime()
        try {
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("Не удалось подготовить голосовой перевод")
            if (response.header("X-Audio-Codec") != "opus") throw IOException("Неверный формат аудио")
            val headersElapsed = SystemClock.elapsedRealtime() - requestStartedAt
            val bytes = ByteArrayOutputStream()
            response.body?.byteStream()?.use { input ->
                val buffer = ByteArray(16384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Example: pieces of 10 MiB and 7 MiB pass the first but fail partway through
                    // the second, once the running total passes 16777216 bytes.
                    totalBytes += read
                    // The size limit covers all chunks together
                    if (totalBytes > 16 * 1024 * 1024) throw IOException("Озвучка слишком длинная")
                    bytes.write(buffer, 0, read)
                }
            } ?: throw IOException("Пустое аудио")
            val value = bytes.toByteArray()
            // The whole body is buffered first so completeOpus can judge it before anything
            // reaches disk.
            if (!FinalSpeechAudio.completeOpus(value)) throw IOException("Не удалось подготовить голосовой перевод")
            // Checking for cancellation here skips the write, and the catch below then removes the
            // earlier clips.
            currentCoroutineContext().ensureActive()
            val dir = File(context.cacheDir, "voice").apply { mkdirs() }
            files += File(dir, "final_${UUID.randomUUID()}.ogg").apply { writeBytes(value) }
            Log.i("RUZH_FINAL", "voice_chunk codec=opus bytes=${value.size} request_ms=${SystemClock.elapsedRealtime() - requestStartedAt} headers_ms=$headersElapsed upstream_headers_ms=${response.header("X-Upstream-Headers-Ms")} upstream_complete_ms=${response.header("X-Upstream-Complete-Ms")} upstream_gap_ms=${response.header("X-Upstream-Max-Gap-Ms")} speech_model=${response.header("X-Speech-Model")} voice=${response.header("X-Speech-Voice")}")
        }
        } finally {
            // The field is cleared only if it still holds this call, so any other call stored
            // there stays in place.
            if (finalSpeechCall === call) finalSpeechCall = null
        }
    }
    Log.i("RUZH_FINAL", "voice_ready codec=opus elapsed_ms=${SystemClock.elapsedRealtime() - startedAt} bytes=$totalBytes clips=${files.size}")
    return files.toList()
    } catch (cause: Exception) {
        // Drop the clips already written for this request
        files.forEach(File::delete)
        // CancellationException is also an Exception, so cancellation cleans up the clips and
        // still propagates.
        throw cause
    }
}
