/*
 * Builds requests to a translation server rooted at settings.url, most of them carrying a bearer
 * token from settings, and sends them through one shared OkHttp client whose timeouts are narrowed
 * per endpoint by clients derived with newBuilder. JSON endpoints go through post, which stamps a
 * fresh requestId, runs on the IO dispatcher and bridges OkHttp's callback into a cancellable
 * coroutine. Wrappers such as translate, finalText, finalVoice, photoLayout and documentBlocks
 * build the payload, time the round trip and log it. finalSpeech reads a line-delimited JSON
 * stream into temporary WAV files and publishes its call in finalSpeechCall so that
 * cancelFinalSpeech can abort it. realtimeToken caches short-lived tokens per server and language,
 * and media uploads a content Uri either as it is or re-encoded to JPEG by makeUpload.
 */
package com.fenvero.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * context serves connectivity checks, the cache directory and the content resolver; settings
 * supplies url, token() and the configured and offlineOnly flags, which are read again on each
 * request.
 */
class TranslationApi(internal val context: Context, internal val settings: SecureSettings) {
    /**
     * Expiry is on the elapsedRealtime clock, so changing the wall clock neither extends nor
     * shortens a token's life.
     */
    private data class RealtimeKey(val value: String, val usableUntilMs: Long)
    /**
     * Keyed as url + "|" + language, for example "<url>|ru"; it is concurrent because
     * prepareRealtimeTokens reaches it from two coroutines at once.
     */
    private val keys = ConcurrentHashMap<String, RealtimeKey>()
    // Отдельные таймауты намеренно различаются: обычный перевод не должен висеть,
    // а загрузка и анализ большого медиафайла всё же требуют больше времени.
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(115, TimeUnit.SECONDS)
        .callTimeout(240, TimeUnit.SECONDS)
        .build()

    /**
     * Clients built with newBuilder share this connection pool, so this also drops the idle
     * connections of the per-endpoint clients.
     */
    fun dropIdleConnections() = client.connectionPool.evictAll()

    /**
     * All three conditions must hold; the settings checks come first and short-circuit the system
     * service call.
     */
    fun onlineAvailable() = settings.configured && !settings.offlineOnly && networkAvailable()

    /**
     * Checks only that the active network claims internet capability; whether the server actually
     * answers is what gatewayLatency measures.
     */
    fun networkAvailable(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns the round-trip time in milliseconds of an unauthenticated health check. It throws
     * IOException on a non-2xx status or when the body lacks "ok": true, and JSONException when
     * the body is not JSON.
     */
    suspend fun gatewayLatency(): Long = withContext(Dispatchers.IO) {
        // Shares the pool but caps the probe at 4 s in total, so a dead gateway fails quickly
        // instead of waiting out the 115 s read timeout.
        val healthClient = client.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .build()
        // Timing starts before the call and ends after the body is read, so the result covers
        // connect, request and response.
        val started = SystemClock.elapsedRealtime()
        val request = Request.Builder()
            .url(settings.url + "/api/health")
            .header("Cache-Control", "no-store")
            .get()
            .build()
        healthClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful || !JSONObject(body).optBoolean("ok")) {
                throw IOException("Шлюз не подтвердил доступность")
            }
        }
        SystemClock.elapsedRealtime() - started
    }

    /**
     * The caller's payload object is mutated by the added requestId. The result comes from
     * PostCallback, which receives the continuation together with that payload.
     */
    internal suspend fun post(path: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        if (!settings.configured) throw IOException("Укажите сервер перевода в настройках")
        // A new id is generated on each call, so posting the same payload object twice overwrites
        // the earlier id.
        payload.put("requestId", UUID.randomUUID().toString())
        val token = settings.token()
        // Checked after configured, so an unconfigured server is reported before a missing token.
        if (token.isBlank()) throw IOException("Отсутствует код доступа к серверу")
        val request = Request.Builder()
            .url(settings.url + path)
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // Короткий диалоговый перевод не должен оставлять пользователя
        // в долгом ожидании, поэтому для него таймауты короче обычных.
        val requestClient = when (path) {
            "/api/realtime-token" -> client.newBuilder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .build()
            "/api/translate", "/api/translate-final" -> client.newBuilder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(18, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
            else -> client
        }
        // The callback API lets coroutine cancellation reach the call. The cancel handler cancels
        // the OkHttp call, which then reports onFailure; a billed answer leaves its receipt.
        suspendCancellableCoroutine { cont ->
            val call = requestClient.newCall(request)
            // Registered before enqueue, so the handler is already in place by the time the call
            // can complete.
            cont.invokeOnCancellation(PostCancelHandler(call))
            call.enqueue(PostCallback(cont, this@TranslationApi, payload))
        }
    }

    /**
     * Volatile because finalSpeech writes it, OkHttp callback threads clear it, and
     * cancelFinalSpeech may read it from any thread.
     */
    @Volatile
    internal var finalSpeechCall: Call? = null

    /**
     * Reaches only the most recent finalSpeech request. If that request is still in flight, its
     * coroutine then resumes with an IOException unless it was already cancelled.
     */
    fun cancelFinalSpeech() {
        finalSpeechCall?.cancel()
    }

    @Throws(IOException::class)
    fun transcriptionStreamRequest(withTranslation: Boolean = false): Request {
        if (!settings.configured) throw IOException("Не настроен сервер")
        val path = if (withTranslation) "/api/voice-stream" else "/api/transcription-stream"
        return Request.Builder().url(settings.url + path)
            .header("Authorization", "Bearer ${settings.token()}").build()
    }

    /**
     * speak=true yields /api/interpret-stream?task=speak, otherwise ?pipeline=phrases.
     */
    fun modernStreamRequest(speak: Boolean = false): Request {
        if (!settings.configured) throw IOException("Не настроен сервер")
        val mode = if (speak) "task=speak" else "pipeline=phrases"
        return Request.Builder().url(settings.url + "/api/interpret-stream?$mode")
            .header("Authorization", "Bearer ${settings.token()}").build()
    }

    /**
     * Returns the server's raw JSON so callers can read fields beyond TranslationResult, such as
     * timings. The WAV bytes are sent as single-line Base64.
     */
    @Throws(JSONException::class)
    suspend fun finalVoiceDetails(wav: ByteArray): JSONObject = post("/api/voice-final", JSONObject()
        .put("wavBase64", Base64.encodeToString(wav, Base64.NO_WRAP)))

    /**
     * Logs the end-to-end time next to the server's transcription and translation times. A missing
     * timings object logs null, while a missing field inside it logs 0.
     */
    @Throws(JSONException::class)
    suspend fun finalVoice(wav: ByteArray): TranslationResult {
        val started = SystemClock.elapsedRealtime()
        val json = finalVoiceDetails(wav)
        val timings = json.optJSONObject("timings")
        val total = SystemClock.elapsedRealtime() - started
        android.util.Log.i(
            "RUZH_FINAL",
            "text_ready elapsed_ms=$total asr_ms=${timings?.optLong("transcriptionMs")} " +
                "translation_ms=${timings?.optLong("translationMs")} " +
                "source_chars=${json.optString("sourceText").length} " +
                "translated_chars=${json.optString("translatedText").length}",
        )
        return fromJson(json)
    }

    @Throws(JSONException::class)
    suspend fun finalText(text: String): TranslationResult {
        val started = SystemClock.elapsedRealtime()
        val json = post("/api/translate-final", JSONObject().put("text", text))
        val total = SystemClock.elapsedRealtime() - started
        val timings = json.optJSONObject("timings")
        android.util.Log.i(
            "RUZH_FINAL",
            "verified_mt elapsed_ms=$total server_ms=${timings?.optLong("translationMs")}",
        )
        return fromJson(json)
    }

    // Искусственный русский голос приходит частями. Пользователь успевает
    // услышать начало ответа, а не ждёт весь длинный синтез.
    suspend fun finalSpeech(text: String): List<File> {
        // These checks run before switching to IO and fail with IllegalArgumentException, not
        // IOException.
        require(settings.configured) { "Укажите сервер перевода" }
        val token = settings.token().also { require(it.isNotBlank()) { "Отсутствует код доступа к серверу" } }
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(settings.url + "/api/speech-stream")
                .header("Authorization", "Bearer $token")
                .header("Cache-Control", "no-store")
                .post(JSONObject().put("text", text).put("requestId", UUID.randomUUID().toString())
                    .toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // Uses the shared client, so the stream runs under the 115 s read and 240 s call
            // timeouts rather than post's shorter ones.
            val call = client.newCall(request)
            // Published so that cancelFinalSpeech can reach it. A newer finalSpeech call
            // overwrites the reference, and every exit path clears it unless a newer call took it.
            finalSpeechCall = call
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { call.cancel(); if (finalSpeechCall === call) finalSpeechCall = null }
                // Measured from enqueue, so speech_ready covers both the network time and the full
                // stream read.
                val started = SystemClock.elapsedRealtime()
                call.enqueue(object : Callback {
                    // Every transport failure, including one caused by cancelFinalSpeech, is
                    // wrapped with a message saying the text translation is already available; a
                    // cancelled coroutine is never resumed.
                    override fun onFailure(c: Call, error: IOException) {
                        if (finalSpeechCall === call) finalSpeechCall = null
                        if (!cont.isCancelled) cont.resumeWithException(IOException("Перевод уже готов текстом", error))
                    }
                    override fun onResponse(c: Call, response: Response) {
                        // Files are kept in arrival order. Any failure below deletes all of them,
                        // so partial audio is never returned.
                        val parts = mutableListOf<File>()
                        // Set only by a "done" event; a stream that simply ends without one counts
                        // as incomplete.
                        val terminalSeen = java.util.concurrent.atomic.AtomicBoolean(false)
                        try {
                            // Each non-blank line is one JSON event, and unknown types are
                            // skipped. A line that is not JSON throws JSONException, which the
                            // catch below turns into IOException.
                            response.body?.source()?.use { source ->
                                while (!source.exhausted()) {
                                    val raw = source.readUtf8Line() ?: break
                                    val line = raw.trim()
                                    if (line.isEmpty()) continue
                                    val event = JSONObject(line)
                                    when (event.optString("type")) {
                                        "audio" -> {
                                            // Each audio event becomes its own temp WAV file, so
                                            // three audio events followed by done give a
                                            // three-file list.
                                            val file = File.createTempFile("final_speech_", ".wav", context.cacheDir)
                                            file.writeBytes(Base64.decode(event.optString("data"), Base64.DEFAULT))
                                            parts += file
                                        }
                                        "error" -> throw IOException(event.optString("error", "Сервер не озвучил ответ"))
                                        "done" -> {
                                            terminalSeen.set(true)
                                            // This break exits the while loop, not just the when,
                                            // so nothing after done is read.
                                            break
                                        }
                                    }
                                }
                            } ?: throw IOException("Пустой ответ сервера")
                            // A clean close without done is treated as a failure, which also
                            // deletes the parts received so far.
                            if (!terminalSeen.get()) throw IOException("Соединение завершилось до полной озвучки")
                            if (finalSpeechCall === call) finalSpeechCall = null
                            if (!cont.isCancelled) {
                                android.util.Log.i(
                                    "RUZH_FINAL",
                                    "speech_ready elapsed_ms=${SystemClock.elapsedRealtime() - started} chunks=${parts.size}",
                                )
                                // From here the caller owns the temp files and is responsible for
                                // deleting them.
                                cont.resume(parts.toList())
                            }
                        } catch (error: Exception) {
                            if (finalSpeechCall === call) finalSpeechCall = null
                            parts.forEach { runCatching { it.delete() } }
                            // Server "error" events, malformed lines and read failures all arrive
                            // here; the server's message is kept when one is present.
                            if (!cont.isCancelled) cont.resumeWithException(IOException(error.message ?: "Сервер не озвучил ответ", error))
                        }
                    }
                })
            }
        }
    }

    private fun fromJson(json: JSONObject): TranslationResult =
        TranslationResult.fromJson(json)

    // Токен кэшируется на семь минут для каждого сервера и языка.
    suspend fun realtimeToken(targetLanguage: String): String {
        // Anything other than ru or zh throws IllegalArgumentException before any network use.
        require(targetLanguage == "ru" || targetLanguage == "zh")
        val key = settings.url + "|" + targetLanguage
        // A cached token is used only until its expiry; expired entries stay in the map until they
        // are overwritten.
        keys[key]?.takeIf { SystemClock.elapsedRealtime() < it.usableUntilMs }?.let { return it.value }
        val json = post("/api/realtime-token", JSONObject().put("targetLanguage", targetLanguage))
        val token = json.optString("value").takeIf(String::isNotBlank) ?: throw IOException("Не удалось подготовить голосовой перевод")
        // The lifetime starts when the response arrives: now + 7 × 60,000 = now + 420,000 ms.
        keys[key] = RealtimeKey(token, SystemClock.elapsedRealtime() + 7 * 60_000L)
        return token
    }

    /**
     * Fetches both languages concurrently, and tokens that are still valid return without a
     * request. If either fetch fails, coroutineScope cancels the other and rethrows.
     */
    suspend fun prepareRealtimeTokens() {
        coroutineScope {
            val ru = async { realtimeToken("ru") }
            val zh = async { realtimeToken("zh") }
            ru.await()
            zh.await()
        }
    }

    // Диагностика проверяет именно серверный путь: телефон не получает прямой
    // доступ к OpenAI, но быстро отличает проблему токена от недоступности сети.
    suspend fun diagnose(): String = withContext(Dispatchers.IO) {
        if (!settings.configured) throw IOException("Сервис перевода пока не настроен")
        val request = Request.Builder()
            .url(settings.url + "/api/diagnostics")
            .header("Authorization", "Bearer ${settings.token()}")
            .header("Cache-Control", "no-store")
            .get()
            .build()
        // Blocking execute inside withContext, so cancelling the coroutine does not abort this
        // call the way post's cancel handler does.
        client.newCall(request).execute().use { response ->
            val json = try {
                // The body is parsed before the status is checked, so an error reply surfaces its
                // error field only if it is JSON; otherwise the generic invalid-answer message is
                // thrown.
                JSONObject(response.body?.string().orEmpty())
            } catch (e: Exception) {
                throw IOException("Сервер прислал неверный ответ")
            }
            if (!response.isSuccessful) {
                throw IOException(json.optString("error", "Ошибка сервера ${response.code}"))
            }
            // latencyMs is the server's own probe time, not the phone's, which is why the message
            // says it is not the translation speed.
            when (json.optString("openai")) {
                "reachable" -> "Сервис отвечает · ${json.optLong("latencyMs")} мс (проверка связи, не скорость перевода)"
                "invalid_key" -> "Не удалось подтвердить доступ к переводу"
                "rate_limited" -> "Сервис временно перегружен. Попробуйте позже"
                "network_error" -> "Нет связи с сервисом перевода. Проверьте интернет"
                "model_unavailable" -> "Сервис перевода временно недоступен"
                "unconfigured" -> "Сервис перевода пока не настроен"
                else -> "Не удалось проверить сервис перевода"
            }
        }
    }

    // Фото сжимается в JPEG на телефоне, а распознавание текста
    // и его расположение строит сервер.
    suspend fun photoLayout(
        bitmap: Bitmap,
        allowBlank: Boolean = false,
        sourceLanguage: String? = null,
        operationKind: String = "photo",
    ): JSONObject = withContext(Dispatchers.IO) {
        val started = SystemClock.elapsedRealtime()
        val output = ByteArrayOutputStream()
        // Slides are compressed slightly harder, at quality 84 against 88 for every other
        // operation.
        val quality = if (operationKind == "slide") 84 else 88
        // compress returns false when the bitmap cannot be encoded, and require turns that into
        // IllegalArgumentException.
        require(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) { "Не удалось подготовить фото" }
        val encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        // Covers only the JPEG and Base64 encoding on the phone, not the upload.
        val prepareMs = SystemClock.elapsedRealtime() - started
        val request = JSONObject()
            .put("operation", operationKind)
            .put("allowBlank", allowBlank)
            .put("imageBase64", encoded)
            .put("mimeType", "image/jpeg")
        // Omitted entirely when null, whereas documentBlocks sends an explicit JSON null.
        sourceLanguage?.let { request.put("sourceLanguage", it) }
        val uploadStarted = SystemClock.elapsedRealtime()
        val result = post("/api/photo-layout", request)
        val totalMs = SystemClock.elapsedRealtime() - uploadStarted
        val timings = result.optJSONObject("timings")
        // -1 marks a missing server time, and edgeMs is then -1 as well. Otherwise edge is the
        // phone's time minus the server's, floored at 0: 900 ms total with 650 ms on the server
        // gives 250.
        val serverMs = timings?.optLong("server_ms", -1L) ?: -1L
        val edgeMs = if (serverMs >= 0) (totalMs - serverMs).coerceAtLeast(0L) else -1L
        // bytes estimates the JPEG size from the Base64 length at 3 bytes per 4 characters, so
        // 1,000 characters log as 750.
        android.util.Log.i(
            "RUZH_VISUAL",
            "layout_ready prepare_ms=$prepareMs request_ms=$totalMs " +
                "server_ms=$serverMs edge_ms=$edgeMs bytes=${encoded.length * 3 / 4}",
        )
        result
    }

    // Несколько блоков документа переводятся одним запросом.
    @Throws(JSONException::class)
    suspend fun documentBlocks(
        blocks: JSONArray,
        contextText: String,
        sourceLanguage: String?,
    ): JSONObject {
        val started = SystemClock.elapsedRealtime()
        // An explicit JSON null keeps the sourceLanguage key present even when the language is
        // unknown.
        val payload = JSONObject()
            .put("blocks", blocks)
            .put("context", contextText)
            .put("sourceLanguage", sourceLanguage ?: JSONObject.NULL)
        val response = post("/api/document-blocks", payload)
        val totalMs = SystemClock.elapsedRealtime() - started
        val timings = response.optJSONObject("timings")
        val serverMs = timings?.optLong("server_ms", -1L) ?: -1L
        val edgeMs = if (serverMs >= 0L) (totalMs - serverMs).coerceAtLeast(0L) else -1L
        // Counted only for the log. A block without a text string throws JSONException here, after
        // the server has already answered.
        val characters = (0 until blocks.length()).sumOf {
            blocks.getJSONObject(it).getString("text").length
        }
        android.util.Log.i(
            "RUZH_VISUAL",
            "docx_batch_ready request_ms=$totalMs server_ms=$serverMs edge_ms=$edgeMs blocks=${blocks.length()} chars=$characters",
        )
        return response
    }

    @Throws(JSONException::class)
    suspend fun translate(text: String): TranslationResult =
        fromJson(post("/api/translate", JSONObject().put("text", text)))

    /**
     * /api/voice is not among the shortened paths, so this request uses the shared client's longer
     * timeouts.
     */
    suspend fun voice(wav: ByteArray): TranslationResult =
        fromJson(post("/api/voice", JSONObject().put("wavBase64", Base64.encodeToString(wav, Base64.NO_WRAP))))

    internal companion object {
        // 30 × 1024 × 1024 = 31,457,280 bytes, checked against both the declared size and the
        // re-encoded JPEG.
        const val MAX_FILE_BYTES = 30L * 1024 * 1024
        val OCTET_STREAM = "application/octet-stream".toMediaType()
    }

    // Медиафайл уходит на сервер одним запросом; имя файла передаётся
    // в заголовке в Base64.
    suspend fun media(uri: Uri): TranslationResult = withContext(Dispatchers.IO) {
        if (!settings.configured) throw IOException("Укажите сервер перевода в настройках")
        val token = settings.token()
        if (token.isBlank()) throw IOException("Отсутствует код доступа к серверу")
        val (name, body) = makeUpload(uri)
        // URL-safe Base64 without padding or line breaks keeps non-ASCII names valid as an HTTP
        // header value.
        val encodedName = Base64.encodeToString(
            name.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        val request = Request.Builder()
            .url(settings.url + "/api/media")
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
            .header("X-Upload-Filename-B64", encodedName)
            .post(body)
            .build()
        // Blocking execute on the shared client: the upload gets the 240 s call timeout, and
        // coroutine cancellation does not abort it.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: throw IOException("Сервер не ответил")
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw IOException("Неверный ответ сервера")
            }
            // As in diagnose, an error reply must be JSON, or it surfaces as the invalid-answer
            // message instead of the server's error.
            if (!response.isSuccessful) throw IOException(json.optString("error", "Ошибка сервера (${response.code})"))
            fromJson(json)
        }
    }

    @Throws(IOException::class)
    private fun makeUpload(uri: Uri): Pair<String, RequestBody> {
        // These defaults remain when the provider returns no row, no column or a null value.
        var cleanName = "photo.jpg"
        var declaredSize: Long? = null
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { cleanName = cursor.getString(it) ?: cleanName }
                cursor.getColumnIndex(OpenableColumns.SIZE)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { declaredSize = cursor.getLong(it).takeIf { size -> size >= 0 } }
            }
        }
        // An unknown size skips this early check.
        declaredSize?.let { if (it > MAX_FILE_BYTES) throw IOException("Максимальный размер файла — 30 МБ") }

        val mime = context.contentResolver.getType(uri)
        // A null MIME type counts as not an image, so the file is sent as it is.
        val isImage = mime?.startsWith("image/") == true
        // Изображения с расширением вне jpg/jpeg/png/webp перекодируются в JPEG
        // не больше 2048 пикселей по длинной стороне.
        val needsImageNormalization = isImage && cleanName.substringAfterLast('.', "").lowercase(Locale.ROOT) !in setOf("jpg", "jpeg", "png", "webp")
        return if (!needsImageNormalization) {
            // Файл читается прямо из источника во время отправки, без копии в памяти; the body
            // also stops past 30 MiB and fails if the file changes size while it is sent.
            cleanName to UploadRequestBody(this, uri, declaredSize)
        } else {
            val decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                val scale = minOf(1f, 2_048f / maxOf(info.size.width, info.size.height))
                if (scale < 1f) decoder.setTargetSize(
                    (info.size.width * scale).toInt().coerceAtLeast(1),
                    (info.size.height * scale).toInt().coerceAtLeast(1),
                )
                // Forces a software bitmap instead of letting the decoder choose hardware memory.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            } ?: throw IOException("Изображение не поддерживается этим телефоном")
            val bytes = ByteArrayOutputStream().also {
                decoded.compress(Bitmap.CompressFormat.JPEG, 87, it)
            }
            // Freed once encoded, since only the JPEG bytes are sent.
            decoded.recycle()
            // Checked again after encoding, and the name becomes photo.jpg to match the new
            // content.
            if (bytes.size() > MAX_FILE_BYTES) throw IOException("Максимальный размер файла — 30 МБ")
            "photo.jpg" to bytes.toByteArray().toRequestBody(OCTET_STREAM)
        }
    }
}
