/*
 * Streams microphone PCM over one WebSocket to a transcription gateway and resolves the final
 * transcript, and in pipeline mode a checked translation, through deferred values. start opens the
 * socket and launches a connect deadline and a sender coroutine. append queues copies of PCM into
 * a channel, and the sender drains it only after the gateway's session-updated event completes
 * readySignal. finish or finishTranslation closes the channel, so the sender flushes, checks the
 * byte counts and sends commit, while handle turns gateway events into partials, the final source
 * and the translation. fail completes the pending results exceptionally and reports a lost
 * connection, cancel marks the session disposed, and both drop the socket through cancelTransport.
 */
package com.fenvero.app

import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * A WebSocket session for live speech transcription, optionally followed
 * by a verified translation of the final source text.
 */
internal class LiveTranscription(
    private val api: TranslationApi,
    private val scope: CoroutineScope,
    private val onPartial: (String) -> Unit = {},
    private val onConnection: (Boolean) -> Unit = {},
    private val withTranslation: Boolean = false,
    private val onSourceFinal: (String) -> Unit = {}
) {
    // Touched from the sender on the IO dispatcher and from OkHttp listener threads, so every call
    // on it runs under synchronized(protocol).
    private val protocol = LiveTranscriptProtocol()
    // Final transcript. finish awaits it, fail completes it exceptionally and cancel cancels it.
    private val completed = CompletableDeferred<String>()
    /** Hands raw PCM to a sender that waits until the socket exists. */
    private val input = Channel<ByteArray>(capacity = 6144)
    // Gates append. It is cleared by finish, finishTranslation, fail, cancel and capture overflow.
    private val accepting = AtomicBoolean(true)
    // Makes start run at most once per session.
    private val connectionStarted = AtomicBoolean(false)
    // Zero means no audio has arrived yet. The first append stores its time, which is the base for
    // the capture elapsed logs.
    private val captureStarted = AtomicLong(0L)
    // Counts bytes accepted into input and is rolled back on rejection. It must equal sentBytes
    // before commit is sent.
    private val enqueuedBytes = AtomicLong(0L)
    // Written only by the sender and read by handle to check the gateway's byte acknowledgement.
    @Volatile private var sentBytes = 0L
    private val firstText = AtomicBoolean(false)
    // Lets only the first capture failure launch fail.
    private val failureRequested = AtomicBoolean(false)
    @Volatile private var committed = false
    private var sender: Job? = null
    @Volatile private var ready = false
    // Completes true on the gateway's ready event, or false from fail or cancel; whichever comes
    // first wins, because later completions are ignored.
    private val readySignal = CompletableDeferred<Boolean>()
    private var connectionDeadline: Job? = null
    private val started = SystemClock.elapsedRealtime()
    private val translated = CompletableDeferred<TranslationResult>()
    // Set both from newWebSocket's return value and in onOpen, and cleared by cancelTransport.
    @Volatile private var socket: WebSocket? = null
    // Final transcript kept for callers and for matching against translation segments.
    @Volatile private var sourceValue: String? = null
    fun finalSource(): String? = sourceValue
    @Volatile private var disposed = false
    // The session's end is the translation result in pipeline mode, otherwise the transcript;
    // either a normal or an exceptional completion counts.
    private fun terminal(): Boolean =
        (if (withTranslation) translated else completed).isCompleted

    fun canUse(): Boolean = !disposed && !terminal()
    /** Waits for the gateway's ready signal without opening a microphone. */
    suspend fun awaitReady(timeoutMs: Long = 10_000L): Boolean =
        withTimeoutOrNull(timeoutMs) { readySignal.await() } == true


    /** Opens the socket once and starts the connect deadline and the audio sender. */
    fun start() {
        // The compareAndSet lets only the first caller open the socket, even under concurrent
        // calls.
        if (disposed || terminal() || !connectionStarted.compareAndSet(false, true)) return
        try {
        Log.i("RUZH_FINAL", "live_asr_relay_connect")
        // Listener callbacks run on OkHttp threads, not the caller's.
        socket = transport.newWebSocket(api.transcriptionStreamRequest(withTranslation), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket that opens after dispose or a terminal result is cancelled at once.
                if (disposed || terminal()) { webSocket.cancel(); return }
                socket = webSocket
                Log.i("RUZH_FINAL", "live_asr_relay_open elapsed_ms=${SystemClock.elapsedRealtime() - started}")
            }
            override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                /** Log the category, never provider error text or transcripts. */
                if (!disposed && !terminal()) {
                    // The status is null when the failure carried no HTTP response.
                    Log.i("RUZH_FINAL", "live_asr_socket_failed status=${response?.code} category=${t.javaClass.simpleName}"); fail()
                }
            }
            // The gateway's close is answered, so that onClosed follows it.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A close before any terminal result counts as a failure. After a result or
                // dispose it is ignored.
                if (!disposed && !terminal()) fail()
            }
        })
        // Allows 8 seconds from start for the ready event; the session-updated branch in handle
        // cancels this job.
        connectionDeadline = scope.launch {
            delay(8_000)
            if (!ready && !disposed && !terminal()) { Log.i("RUZH_FINAL", "live_asr_connect_deadline"); fail() }
        }
        sender = scope.launch(Dispatchers.IO) {
            try {
                // A false value means fail or cancel ran before the gateway became ready.
                if (!readySignal.await() || disposed) return@launch
                val activeSocket = socket ?: throw IOException("Соединение не открыто")
                val queue = LivePcmQueue()
                // The loop ends when finish closes input. A cancelled channel throws
                // CancellationException instead, which the catch below ignores.
                for (buffer in input) {
                    if (disposed) return@launch
                    if (terminal()) return@launch
                    queue.append(buffer)
                    queue.drain { sendAudio(activeSocket, it) }
                    // Copied after each buffer so that handle can compare the gateway's
                    // acknowledgement with the progress so far.
                    sentBytes = queue.sentBytes
                }
                if (disposed) return@launch
                if (terminal()) return@launch
                // Runs only after the channel is closed, to flush what the queue still holds.
                queue.finish()
                queue.drain { sendAudio(activeSocket, it) }
                sentBytes = queue.sentBytes
                // A failed check throws IllegalStateException, so the catch below fails the
                // session instead of committing partial audio.
                check(queue.readyToCommit() && sentBytes == enqueuedBytes.get()) { "Не весь звук отправлен" }
                // The commit is recorded under the lock before the commit event goes out.
                synchronized(protocol) { protocol.commit() }
                committed = true
                // OkHttp's send returns false when the socket is closing or its outgoing buffer is
                // full, which fails this check.
                check(activeSocket.send(
                    JSONObject().put("type", "input_audio_buffer.commit").toString()
                ))
                Log.i("RUZH_FINAL", "live_asr_commit bytes=$sentBytes")
            } catch (error: Exception) {
                // Cancellation comes from fail or cancel and is not a new failure.
                if (error is CancellationException) return@launch
                /** Log only the exception category. */
                Log.i("RUZH_FINAL", "audio_sender_failed category=${error.javaClass.simpleName}")
                fail()
            }
        }
        /** Microphone callbacks may start arriving before open; input buffers them. */
        } catch (error: Exception) {
            // An error while building the request or socket fails the session.
            fail()
        }
    }

    // Called by capture with PCM chunks; it never blocks. Example: with 6_291_000 bytes queued, a
    // 1_000-byte chunk gives 6_292_000, above MAX_BYTES, so the count is rolled back and capture
    // fails.
    fun append(pcm: ByteArray) {
        if (disposed || !accepting.get()) return
        val now = SystemClock.elapsedRealtime()
        if (captureStarted.compareAndSet(0, now)) {
            Log.i("RUZH_FINAL", "live_asr_capture_started prepared=$ready")
        }
        /** Overflow or a full channel fails the capture instead of dropping audio. */
        if (enqueuedBytes.addAndGet(pcm.size.toLong()) > MAX_BYTES) {
            enqueuedBytes.addAndGet(-pcm.size.toLong())
            failFromCapture()
        } else if (input.trySend(pcm.copyOf()).isFailure) {
            enqueuedBytes.addAndGet(-pcm.size.toLong())
            failFromCapture()
        }
    }

    /** Switches capture off synchronously; the failure follows asynchronously. */
    private fun failFromCapture() {
        accepting.set(false)
        // fail runs in a coroutine, so the capture thread only clears accepting.
        if (failureRequested.compareAndSet(false, true)) scope.launch(Dispatchers.IO) {
            Log.i("RUZH_FINAL", "audio_handoff_failed")
            fail()
        }
    }

    /** Sends one audio chunk as an append event. */
    private fun sendAudio(webSocket: WebSocket, pcm: ByteArray): Boolean {
        if (disposed) return false
        return webSocket.send(
            JSONObject().put("type", "input_audio_buffer.append")
                .put("audio", Base64.encodeToString(pcm, Base64.NO_WRAP)).toString()
        )
    }

    /** Runs UI callbacks on the main dispatcher unless the session is disposed. */
    private fun notifyMain(block: () -> Unit) {
        // Main.immediate runs the block inline when already on the main thread. The disposed check
        // runs again at that moment.
        scope.launch(Dispatchers.Main.immediate) { if (!disposed) block() }
    }

    // Dispatches each text frame by type. Unknown types are ignored, and any parse error or failed
    // check fails the session.
    private fun handle(text: String) {
        if (disposed || terminal()) return
        /** Keep only a sanitized event label for logs. */
        var receivedType = "parse"
        try {
            val event = JSONObject(text)
            val type = event.optString("type")
            /** Server-controlled type strings are data; never dump remote objects. */
            receivedType = type.replace(Regex("[^A-Za-z0-9_.-]"), "").take(80)
            when (type) {
                "ruzh.input_received" -> {
                    /** The gateway must confirm it received every sent byte. */
                    val received = event.optLong("bytes", -1L)
                    // A missing count reads as -1 and fails this check.
                    check(received == sentBytes) { "Шлюз принял не всю запись" }
                    Log.i("RUZH_FINAL", "gateway_received_input bytes=$received")
                }
                "conversation.item.input_audio_transcription.delta" -> {
                    val partial = synchronized(protocol) {
                        protocol.delta(event.optString("item_id"), event.optString("delta"))
                    }
                    /** Timing evidence is safe; raw text never enters a log. */
                    if (partial.any { it in 'А'..'я' || it == 'Ё' || it == 'ё' || it in '\u3400'..'\u9FFF' } &&
                        firstText.compareAndSet(false, true)
                    ) {
                        /** Only the length is logged; Logcat receives no text. */
                        Log.i("RUZH_FINAL", "live_asr_first_text capture_elapsed_ms=" + (SystemClock.elapsedRealtime() - captureStarted.get()) + " characters=" + partial.length + " gateway_first_text_ms=" + event.optLong("gatewayFirstTextMs", -1))
                    }
                    notifyMain { onPartial(partial) }
                }
                "conversation.item.input_audio_transcription.completed" -> {
                    val transcript = synchronized(protocol) {
                        protocol.completed(
                            id = event.optString("item_id"),
                            text = event.optString("transcript")
                        )
                    }
                    // Set before completed is completed, so the translation branch and
                    // finishTranslation see it.
                    sourceValue = transcript
                    Log.i("RUZH_FINAL", "live_asr_complete capture_elapsed_ms=${SystemClock.elapsedRealtime() - captureStarted.get()} chars=${transcript.length} bytes=$sentBytes gateway_after_commit_ms=${event.optLong("gatewayAfterCommitMs", -1)}")
                    completed.complete(transcript)
                    notifyMain { onSourceFinal(transcript) }
                }
                "transcription_session.updated", "session.updated" -> {
                    // ready is set before readySignal completes, and the deadline is cancelled so
                    // it cannot fail a ready session.
                    ready = true
                    connectionDeadline?.cancel()
                    readySignal.complete(true)
                    Log.i("RUZH_FINAL", "live_asr_gateway_ready upstream_connect_ms=${event.optLong("gatewayConnectMs", -1)} client_connect_ms=${SystemClock.elapsedRealtime() - started}")
                    notifyMain { onConnection(true) }
                }
                "ruzh.translation.completed" -> {
                    // A translation is accepted only in pipeline mode and after the final source
                    // arrived.
                    check(withTranslation && sourceValue != null)
                    /** Match by the gateway's own segment source text. */
                    val result = event.getJSONObject("result")
                    val segments = result.getJSONArray("segments")
                    // Sources are joined with no separator; e.g. "Hello, " and "world" give
                    // "Hello, world", which must equal the trimmed transcript.
                    val sourceSegments = buildString {
                        for (index in 0 until segments.length()) append(segments.getJSONObject(index).getString("source"))
                    }
                    check(sourceSegments == sourceValue?.trim()) { "Перевод относится к другому исходнику" }
                    val value = TranslationResult.fromJson(result)
                    // Only a non-blank result from the "openai_verified" engine is accepted.
                    check(value.engine == "openai_verified" && value.translatedText.isNotBlank())
                    Log.i("RUZH_FINAL", "gateway_translation_ready server_ms=${result.optJSONObject("timings")?.optLong("translationMs")}")
                    translated.complete(value)
                }
                "error", "conversation.item.input_audio_transcription.failed" -> {
                    /** Two names describe one in-band live-stream failure. */
                    val safeCode = event.optJSONObject("error")?.optString("code").orEmpty()
                        .replace(Regex("[^A-Za-z0-9_.-]"), "").take(80)
                    /** `code` is a machine category, unlike arbitrary error text. */
                    Log.i("RUZH_FINAL", "speech_remote_error code=$safeCode")
                    // In pipeline mode, "translation_failed" becomes RemoteTranslationFailure with
                    // the error's status, 502 by default; the non-null assertion holds because a
                    // non-empty code needs the error object. Every other code fails with a plain
                    // IOException.
                    fail(
                        if (withTranslation && safeCode == "translation_failed")
                            RemoteTranslationFailure(event.optJSONObject("error")!!.optInt("status", 502))
                        else IOException("Поток распознавания не завершился")
                    )
                }
                "input_audio_buffer.committed" ->
                    synchronized(protocol) {
                        // Records the gateway's item id for the committed input.
                        protocol.committed(event.optString("item_id"))
                    }.also { Log.i("RUZH_FINAL", "openai_committed_input") }
            }
        } catch (error: Exception) {
            /** The exception message may contain utterance text or other data. */
            Log.i("RUZH_FINAL", "speech_protocol_failed type=$receivedType category=${error.javaClass.simpleName}")
            fail()
        }
    }

    /** Marks the microphone boundary even while a slow first connection is still open. */
    suspend fun finish(timeoutMs: Long = 8_000): String? {
        // Closing input lets the sender finish its loop and commit.
        accepting.set(false)
        input.close()
        return try {
            // Returns null on timeout; a transcript failure is caught below as null.
            withTimeoutOrNull(timeoutMs) { completed.await() }
        } catch (error: Exception) {
            // Coroutine cancellation is passed on, not turned into null.
            if (error is CancellationException) throw error
            null
        } finally {
            logFinish()
            // The session is always torn down, whatever the result.
            cancel()
        }
    }

    /** Leaves a single ASR->translation socket open until the verified result. */
    suspend fun finishTranslation(): TranslationResult? {
        check(withTranslation)
        accepting.set(false)
        input.close()
        return try {
            /** The final source must arrive before waiting for the translation. */
            withTimeoutOrNull(8_000) { completed.await() } ?: run { Log.i("RUZH_FINAL", "pipeline_timeout phase=asr_final"); return@finishTranslation null }
            // The translation gets its own 10-second wait after the source arrives.
            val verified = withTimeoutOrNull(10_000) { translated.await() }
            if (verified == null) Log.i("RUZH_FINAL", "pipeline_timeout phase=translation")
            verified
        } catch (error: Exception) {
            // RemoteTranslationFailure reaches the caller so its status and message survive; other
            // errors give null.
            if (error is CancellationException || error is RemoteTranslationFailure) throw error
            null
        } finally {
            logFinish()
            cancel()
        }
    }

    /** Publishes the diagnostic without raw text or audio. */
    private fun logFinish() = Log.i("RUZH_FINAL", "live_asr_finish ready=$ready committed=$committed captured=${enqueuedBytes.get()} sent=$sentBytes final=${sourceValue != null} pipeline=$withTranslation translated=${translated.isCompleted && !translated.isCancelled}")

    /** A network change cannot recover one indivisible OpenAI input item. */
    fun networkChanged() {
        // Any live session fails on a network change.
        if (!disposed && !terminal()) fail()
    }

    // cause goes only to the translation result; the transcript always fails with its own
    // IOException.
    private fun fail(cause: IOException = IOException("Поток перевода не завершился")) {
        if (disposed) return
        accepting.set(false)
        input.cancel()
        connectionDeadline?.cancel()
        sender?.cancel()
        // Completing false releases a sender still waiting for readiness.
        readySignal.complete(false)
        if (!completed.isCompleted) completed.completeExceptionally(IOException("Поток распознавания не завершился"))
        if (!translated.isCompleted) translated.completeExceptionally(cause)
        // A 422 translation failure leaves the connection state unreported.
        if (cause !is RemoteTranslationFailure || cause.status != 422) notifyMain { onConnection(false) }
        cancelTransport()
    }

    // disposed is set first, so listener callbacks, handle and queued notifyMain blocks stop.
    fun cancel() {
        if (disposed) return
        disposed = true
        accepting.set(false)
        input.cancel()
        connectionDeadline?.cancel()
        sender?.cancel()
        readySignal.complete(false)
        // Awaiters get CancellationException here, which finish and finishTranslation rethrow.
        if (!completed.isCompleted) completed.cancel()
        if (!translated.isCompleted) translated.cancel()
        cancelTransport()
    }

    /** A privacy-safe terminal error; status is the only recovery signal retained. */
    private class RemoteTranslationFailure(val status: Int) : IOException(when (status) {
        422 -> "Поддерживаются только русский и китайский языки"
        else -> "Не удалось получить полный корректный перевод. Повторите фразу"
    })

    /** Cancels the socket on OkHttp's executor instead of the calling thread. */
    private fun cancelTransport() {
        // The socket is cleared before cancelling, so a second call finds null and does nothing.
        val active = socket; socket = null
        if (active != null) runCatching {
            // runCatching drops any rejection from the executor.
            transport.dispatcher.executorService.execute { active.cancel() }
        }
    }

    companion object {
        /** Bounds the raw-audio bytes queued for one session. */
        private const val MAX_BYTES = 6_291_456L
        /**
         * One client shared by all sessions. It also sends a WebSocket ping every 8 seconds.
         */
        private val transport: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
            .pingInterval(8, TimeUnit.SECONDS).build()
        /**
         * Evicts idle pooled connections only.
         */
        fun dropIdleConnections() = transport.connectionPool.evictAll()
    }

}
