/*
 * Streams one phrase to a translation gateway over a WebSocket, either as microphone PCM or as a
 * fixed text to speak, and collects the streamed transcript, translation and PCM reply audio.
 * start() opens the socket and launches a sender coroutine. The sender waits for the gateway's
 * ready event, then sends the text once, or forwards the chunks that append() queued and commits
 * them after finish() closes the input channel. Text events go through handle(), which updates
 * captions and billing snapshots and completes the result on the final done event, while binary
 * frames are buffered and fed to the player. Errors go through fail(), which completes the result
 * exceptionally at most once; cancel() tears everything down without reporting an error.
 */
package com.fenvero.app

import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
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
import okio.ByteString
import org.json.JSONObject

/**
 * The callbacks for caption, connection, playing, error and buffering are posted to the main
 * dispatcher through main(), while onBilling is invoked directly on whichever thread calls
 * saveBilling.
 */
class ModernInterpreter(
    private val api: TranslationApi,
    private val scope: CoroutineScope,
    private val speechText: String? = null,
    private val volume: Float = 1f,
    private val deferPlayback: Boolean = false,
    private val onCaption: (RealtimeCaption) -> Unit = {},
    private val onConnection: (Boolean) -> Unit = {},
    private val onPlaying: (Boolean) -> Unit = {},
    private val onError: (String) -> Unit = {},
    private val onBuffering: (Boolean) -> Unit = {},
    private val onBilling: (org.json.JSONObject) -> Unit = {}
) {
    // Elapsed-realtime stamp of the last billing snapshot, used to throttle unforced snapshots to
    // one per 500 ms.
    private var lastBillingSave = 0L
    // Stays blank until a billing started event arrives, and saveBilling does nothing while it is
    // blank.
    private var billingId = ""
    private var billingTime = 0L
    // Null while the session is open; once the gateway reports a charge, snapshots carry the state
    // closed together with the charged amount.
    private var billedMicro: Long? = null

    // Set only by cancel(); after that, socket events, fail() and pending main-thread callbacks
    // are all ignored.
    @Volatile private var disposed = false
    @Volatile private var muted = false
    // Holds up to 6144 chunks; if trySend fails because the channel is full, append() treats it as
    // an input overflow.
    private val input = Channel<ByteArray>(6144)
    // Total bytes accepted by append(). The sender's sent count and the gateway's received count
    // must both equal it.
    private val queued = AtomicLong()
    private val accepting = AtomicBoolean(true)
    private val started = AtomicBoolean(false)
    // Completes true on the ready event, or false from fail() or cancel(), which releases the
    // sender's await.
    private val readySignal = CompletableDeferred<Boolean>()
    private val result = CompletableDeferred<TranslationResult>()
    @Volatile private var socket: WebSocket? = null
    @Volatile private var ready = false
    // Set when the audio done event arrives; any binary frame after that fails the require check.
    @Volatile private var ended = false
    private var connectDeadline: Job? = null
    private var sender: Job? = null
    private var source = ""
    private var translation = ""
    // Holds all reply PCM. The socket thread writes it while the getters read it, so every access
    // is synchronized on it.
    private val audio = ByteArrayOutputStream()

    // Set by the first append() and the first markRelease(); the latency getters measure from
    // these two stamps.
    @Volatile private var captureAt = 0L
    @Volatile private var releasedAt = 0L
    private var firstAudioAt = 0L
    private var firstCaptionAt = 0L
    // Counts segments that finished without being skipped before release.
    @Volatile var preparedSegments = 0
        private set
    @Volatile var preparedAudioBytes = 0
        private set

    // Example: capture at 1000 and first audio at 1850 give 850 ms; the value is null while either
    // stamp is still zero.
    val firstPreparedAudioMs: Long?
        get() = if (firstAudioAt > 0L && captureAt > 0L) firstAudioAt - captureAt else null

    val hasRenderedSpeech: Boolean
        get() = player.firstSpeechAt > 0L

    // Time from release to the player's first rendered speech, or null until both have happened.
    val firstRenderedSpeechMs: Long?
        get() = if (player.firstSpeechAt > 0L && releasedAt > 0L) {
            player.firstSpeechAt - releasedAt
        } else {
            null
        }

    val firstCaptionMs: Long?
        get() = if (firstCaptionAt > 0L && captureAt > 0L) firstCaptionAt - captureAt else null

    val playbackCompleted: Boolean
        get() = player.completed

    val outputAudioBytes: Int
        get() = synchronized(audio) { audio.size() }

    // A playback error fails the whole session, and the first-signal callback logs the delay after
    // release before reporting playing.
    private val player = StreamingVoicePlayer(
        volume = volume,
        onFirstSignal = {
            val firstRender = SystemClock.elapsedRealtime()
            val afterRelease = if (releasedAt > 0L) firstRender - releasedAt else -1L
            Log.i("RUZH_MODERN", "first_rendered_speech after_release_ms=$afterRelease")
            main { onPlaying(true) }
        },
        onDrained = { main { onPlaying(false) } },
        onError = { fail("playback_failed") },
        onBuffering = { value -> main { onBuffering(value) } }
    )

    // When already on the main thread, Main.immediate runs the block inline; disposed is checked
    // again when the block runs, so callbacks queued before cancel() are dropped.
    private fun main(block: () -> Unit) {
        scope.launch(Dispatchers.Main.immediate) { if (!disposed) block() }
    }

    fun start() {
        // The compareAndSet makes start() one-shot, so a second call returns without opening
        // another socket.
        if (disposed || !started.compareAndSet(false, true)) return
        val begin = SystemClock.elapsedRealtime()
        // The request flag is true only in text mode. The socket is assigned both from this return
        // value and again in onOpen.
        socket = transport.newWebSocket(api.modernStreamRequest(speechText != null), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                socket = ws
                Log.i("RUZH_MODERN", "connected elapsed_ms=${SystemClock.elapsedRealtime() - begin}")
                // If cancel() ran while connecting, the newly opened socket is dropped at once.
                if (disposed) ws.cancel()
            }

            override fun onMessage(ws: WebSocket, text: String) {
                if (!disposed && !result.isCompleted) handle(text)
            }

            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                if (disposed || result.isCompleted) return
                try {
                    // A frame must be non-empty, have an even byte count and arrive before audio
                    // done; a violation throws and is reported as invalid_audio.
                    require(!ended && bytes.size > 0 && bytes.size % 2 == 0)
                    val pcm = bytes.toByteArray()
                    synchronized(audio) {
                        // Reply audio is capped at 8,388,608 bytes; for example, 8,388,000 bytes
                        // already buffered plus a 1,000-byte frame would fail.
                        require(audio.size() + pcm.size <= 8_388_608)
                        audio.write(pcm)
                    }
                    if (firstAudioAt == 0L) {
                        firstAudioAt = SystemClock.elapsedRealtime()
                        val afterRelease = if (releasedAt > 0L) firstAudioAt - releasedAt else -1L
                        Log.i("RUZH_MODERN", "first_audio after_release_ms=$afterRelease")
                    }
                    // Audio is still stored while muted, so completedPcm() keeps the full reply.
                    if (!muted) player.enqueue(pcm)
                } catch (_: Exception) {
                    fail("invalid_audio")
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (!disposed && !result.isCompleted) {
                    fail("socket_${response?.code ?: 0}_${t.javaClass.simpleName}")
                }
            }

            // The gateway's close is answered, so that onClosed follows it.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                // A close that arrives before the result has completed counts as a truncated
                // stream.
                if (!disposed && !result.isCompleted) fail("incomplete_stream")
            }
        })
        // The session fails if the ready event has not arrived within 8 seconds; handling that
        // event cancels this job.
        connectDeadline = scope.launch {
            delay(8_000)
            if (!ready) fail("connection_timeout")
        }
        sender = scope.launch(Dispatchers.IO) {
            try {
                // A false signal from fail() or cancel() makes check throw, and the catch block
                // below ignores it when disposed.
                check(readySignal.await())
                val ws = socket ?: throw IOException("Нет соединения")
                if (speechText != null) {
                    // In text mode playback is released at once, unless the caller asked to defer
                    // it and will call releasePlayback() later.
                    if (!deferPlayback) releasePlayback()
                    check(ws.send(JSONObject()
                        .put("type", "ruzh.speak")
                        .put("text", speechText)
                        .toString()))
                } else {
                    // Chunks are collected in a LivePcmQueue that is drained through send after
                    // each append. send returns false once disposed or when the socket refuses the
                    // frame.
                    val upload = LivePcmQueue()
                    fun send(bytes: ByteArray) =
                        !disposed && ws.send(JSONObject()
                            .put("type", "input_audio_buffer.append")
                            .put("audio", Base64.encodeToString(bytes, Base64.NO_WRAP))
                            .toString())
                    // The loop ends when finish() closes the channel. cancel() or fail() cancels
                    // the channel instead, which throws out of the loop.
                    for (value in input) {
                        upload.append(value)
                        upload.drain(::send)
                    }
                    upload.finish()
                    upload.drain(::send)
                    // The commit is sent only if every byte queued by append() was actually
                    // uploaded; otherwise the session fails as audio_sender_failed.
                    check(upload.readyToCommit() && upload.sentBytes == queued.get())
                    check(ws.send("""{"type":"input_audio_buffer.commit"}"""))
                    Log.i("RUZH_MODERN", "committed bytes=${upload.sentBytes} release_to_commit_ms=${SystemClock.elapsedRealtime() - releasedAt}")
                }
            } catch (error: Exception) {
                // Cancellation comes from fail() or cancel(), which already handled the teardown,
                // so it is not reported a second time.
                if (error !is CancellationException && !disposed) fail("audio_sender_failed")
            }
        }
    }

    // Returns false on timeout and when the session failed before the gateway became ready.
    suspend fun awaitReady(timeoutMs: Long = 10_000L): Boolean =
        withTimeoutOrNull(timeoutMs) { readySignal.await() } ?: false

    fun append(pcm: ByteArray) {
        if (disposed || !accepting.get()) return
        if (captureAt == 0L) captureAt = SystemClock.elapsedRealtime()
        // The input is limited to 6 MiB (6,291,456 bytes) or a full channel. Chunks are copied so
        // the caller can reuse its buffer.
        if (queued.addAndGet(pcm.size.toLong()) > 6 * 1024 * 1024 ||
            input.trySend(pcm.copyOf()).isFailure
        ) {
            // Further input is refused at once, and fail() runs in an IO coroutine rather than on
            // the caller's thread.
            accepting.set(false)
            scope.launch(Dispatchers.IO) { fail("input_overflow") }
        }
    }

    // Only the first call takes effect; it records how many reply bytes were already prepared at
    // release.
    fun markRelease() {
        if (releasedAt == 0L) {
            releasedAt = SystemClock.elapsedRealtime()
            preparedAudioBytes = outputAudioBytes
            Log.i(
                "RUZH_MODERN",
                "release prepared_audio_bytes=$preparedAudioBytes prepared_segments=$preparedSegments"
            )
        }
    }

    fun releasePlayback() {
        markRelease()
        // When muted, the release stamp is still recorded but the player is not started.
        if (!muted) player.release()
    }

    fun mutePlayback() {
        // Muting is permanent: from now on, incoming chunks are buffered but never handed to the
        // player.
        muted = true
        player.stop()
        main { onPlaying(false) }
    }

    // Builds a caption from the current text, with separate Russian and Chinese panels only when
    // the source contains both languages. The note changes once any translation exists. Billing
    // snapshots here are throttled.
    private fun caption() {
        saveBilling()
        val sourceRu = RuZhSpeechParts.only(source, "ru")
        val sourceZh = RuZhSpeechParts.only(source, "zh")
        val mixed = sourceRu.isNotBlank() && sourceZh.isNotBlank()
        val from = RealtimeRouteLogic.sourceFromTranscript(source)
        val value = RealtimeCaption(
            original = source,
            translation = translation,
            sourceLanguage = from,
            targetLanguage = RealtimeRouteLogic.targetFromSource(from),
            russianPanel = if (mixed) {
                RuZhSpeechParts.join(sourceRu, RuZhSpeechParts.only(translation, "ru"))
            } else null,
            chinesePanel = if (mixed) {
                RuZhSpeechParts.join(sourceZh, RuZhSpeechParts.only(translation, "zh"))
            } else null,
            note = if (translation.isEmpty()) "Слушаю…" else "Перевожу и озвучиваю…"
        )
        main { onCaption(value) }
    }

    // A parse error, a missing field or a failed check in any branch becomes invalid_protocol.
    // Unknown event types are ignored.
    private fun handle(text: String) {
        try {
            val event = JSONObject(text)
            when (event.optString("type")) {
                "ruzh.ready" -> {
                    // The ready event is accepted only for the two listed models at a rate of
                    // 24000; anything else fails the session.
                    check(
                        event.getString("model") in setOf(
                            "gpt-realtime-2.1-mini",
                            "gpt-realtime-2.1"
                        ) &&
                            event.getInt("rate") == 24000
                    )
                    ready = true
                    connectDeadline?.cancel()
                    readySignal.complete(true)
                    Log.i("RUZH_MODERN", "ready upstream_ms=${event.optLong("gatewayConnectMs")}")
                    main { onConnection(true) }
                }
                "ruzh.billing.started" -> {
                    billingId = event.getString("id")
                    billingTime = event.getLong("createdAt")
                }
                "ruzh.input_received" -> {
                    // The gateway's count of received bytes must match what append() accepted.
                    check(event.getLong("bytes") == queued.get())
                    Log.i("RUZH_MODERN", "gateway_received bytes=${queued.get()}")
                }
                "ruzh.segment.queued" -> Log.i(
                    "RUZH_MODERN",
                    "phrase_queued index=${event.getInt("index")} bytes=${event.getInt("inputBytes")} before_release=${releasedAt == 0L}"
                )
                "ruzh.segment.done" -> {
                    // Skipped segments and segments finished after release are not counted.
                    if (releasedAt == 0L && !event.optBoolean("skipped")) {
                        preparedSegments += 1
                    }
                    Log.i(
                        "RUZH_MODERN",
                        "phrase_ready index=${event.getInt("index")} bytes=${event.getInt("audioBytes")} skipped=${event.optBoolean("skipped")} before_release=${releasedAt == 0L}"
                    )
                }
                "ruzh.source.delta" -> {
                    source += event.getString("delta")
                    // Source text is capped at 12,000 characters and translation at 16,000, for
                    // both deltas and snapshots.
                    check(source.length <= 12_000)
                    // First caption counts once a Cyrillic or CJK character has arrived
                    if (firstCaptionAt == 0L && source.any { it in 'А'..'я' || it in '\u3400'..'\u9fff' }) {
                        firstCaptionAt = SystemClock.elapsedRealtime()
                    }
                    caption()
                }
                "ruzh.translation.delta" -> {
                    translation += event.getString("delta")
                    check(translation.length <= 16_000)
                    caption()
                }
                "ruzh.source.snapshot" -> {
                    source = event.getString("text")
                    check(source.length <= 12_000)
                    if (firstCaptionAt == 0L && source.any { it in 'А'..'я' || it in '\u3400'..'\u9fff' }) {
                        firstCaptionAt = SystemClock.elapsedRealtime()
                    }
                    caption()
                }
                "ruzh.translation.snapshot" -> {
                    translation = event.getString("text")
                    check(translation.length <= 16_000)
                    caption()
                }
                "ruzh.source.done" -> {
                    source = event.getString("text")
                    caption()
                }
                "ruzh.translation.done" -> {
                    translation = event.getString("text")
                    caption()
                }
                "ruzh.audio.done" -> {
                    // The announced byte count must equal the buffered total. Setting ended then
                    // makes any further binary frame fail.
                    check(event.getInt("bytes") == outputAudioBytes)
                    ended = true
                    if (!muted) player.finish()
                }
                "error" -> {
                    val upstream = event.optJSONObject("error")
                    // Only the error codes unsupported_language and units_exhausted get their own
                    // message in fail(); every other code gets the generic one.
                    fail(upstream?.optString("code") ?: "upstream_error", upstream?.optString("param"))
                }
                "ruzh.done" -> {
                    // Completion requires an earlier audio done, a matching nonzero byte count and
                    // non-blank source and translation.
                    check(ended && outputAudioBytes == event.getInt("bytes") && outputAudioBytes > 0)
                    source = event.getString("source")
                    translation = event.getString("translation")
                    check(source.isNotBlank() && translation.isNotBlank())
                    // Without a route, the first Cyrillic or CJK character decides the language
                    val from = RealtimeRouteLogic.sourceFromTranscript(source)
                        ?: when (source.firstOrNull { it in 'А'..'я' || it == 'Ё' || it == 'ё' || it in '\u3400'..'\u9fff' }) {
                            in '\u3400'..'\u9fff' -> "zh"
                            // A source with no Cyrillic or CJK letter throws, and the session
                            // fails as invalid_protocol.
                            null -> throw IOException("Неверный язык")
                            else -> "ru"
                        }
                    val hasRu = RuZhSpeechParts.only(source, "ru").isNotBlank()
                    val hasZh = RuZhSpeechParts.only(source, "zh").isNotBlank()
                    val mixed = hasRu && hasZh
                    val to = LanguageDirection.other(from)
                    val model = event.getString("model")
                    // Hyphens in the model name become underscores behind a fixed prefix; for
                    // example, a-b becomes the prefix followed by a_b.
                    val engine = "openai_${model.replace("-", "_")}"
                    val completion = TranslationResult(
                        sourceText = source,
                        translatedText = translation,
                        sourceLanguage = from,
                        targetLanguage = to,
                        engine = engine,
                        russianPanel = if (mixed) {
                            RuZhSpeechParts.join(
                                RuZhSpeechParts.only(source, "ru"),
                                RuZhSpeechParts.only(translation, "ru")
                            )
                        } else null,
                        chinesePanel = if (mixed) {
                            RuZhSpeechParts.join(
                                RuZhSpeechParts.only(source, "zh"),
                                RuZhSpeechParts.only(translation, "zh")
                            )
                        } else null,
                        speechText = translation
                    )
                    Log.i(
                        "RUZH_MODERN",
                        "complete after_release_ms=${SystemClock.elapsedRealtime() - releasedAt} first_audio_ms=${firstAudioAt - releasedAt} server_first_audio_ms=${event.optLong("gatewayFirstAudioMs")} bytes=$outputAudioBytes"
                    )
                    // The forced save bypasses the 500 ms throttle, so the final texts are
                    // reported before the result completes.
                    saveBilling(true)
                    result.complete(completion)
                }
                "ruzh.billing" -> {
                    billedMicro = event.getLong("chargedMicroUnits")
                    // The charge arrives as its own event, and the forced snapshot then reports
                    // the session as closed.
                    saveBilling(true)
                }
            }
        } catch (_: Exception) {
            fail("invalid_protocol")
        }
    }

    // Closing the input lets the sender's loop end and commit. Playback is released unless the
    // caller opts out or it was already released.
    suspend fun finish(releaseAudio: Boolean = true): TranslationResult {
        accepting.set(false)
        input.close()
        if (releaseAudio && releasedAt == 0L) releasePlayback()
        return withTimeoutOrNull(95_000) { result.await() } ?: run {
            fail("completion_timeout")
            // After fail() the result holds an IOException, so this await rethrows it; after
            // cancel() it throws a cancellation instead.
            result.await()
        }
    }

    fun canUse(): Boolean = !disposed && !result.isCompleted

    fun completedPcm(): ByteArray {
        check(result.isCompleted && !result.isCancelled && ended)
        // Returns a copy of the whole buffered reply, taken under the same lock the socket thread
        // writes with.
        return synchronized(audio) { audio.toByteArray() }
    }

    // Only the first failure takes effect. It stops input, the sender and the player before
    // completing the result, then cancels the socket and reports to the main thread.
    private fun fail(code: String, param: String? = null) {
        if (disposed || result.isCompleted) return
        saveBilling(true)
        Log.i("RUZH_MODERN", "failed code=${code.take(120)} param=${param?.take(100)}")
        connectDeadline?.cancel()
        readySignal.complete(false)
        accepting.set(false)
        input.cancel()
        sender?.cancel()
        player.stop()
        val message = when (code) {
            "unsupported_language" -> "Поддерживаются только русский и китайский языки"
            "units_exhausted" -> "Юниты закончились. Пополните баланс в профиле"
            else -> "Поток перевода прервался. Повторите фразу"
        }
        result.completeExceptionally(IOException(message))
        // The socket is cancelled on the OkHttp dispatcher's executor, not on the thread that
        // called fail().
        transport.dispatcher.executorService.execute {
            socket?.cancel()
        }
        main {
            onConnection(false)
            onPlaying(false)
            onError(message)
        }
    }

    fun networkChanged() {
        // A network change fails any session whose result has not yet completed.
        if (!result.isCompleted) fail("network_changed")
    }

    // Unlike fail(), this tears down without calling onError or onConnection, and it cancels the
    // result rather than completing it exceptionally.
    fun cancel() {
        if (disposed) return
        disposed = true
        accepting.set(false)
        input.cancel()
        sender?.cancel()
        connectDeadline?.cancel()
        readySignal.complete(false)
        if (!result.isCompleted) result.cancel()
        player.stop()
        transport.dispatcher.executorService.execute {
            socket?.cancel()
        }
    }

    private fun saveBilling(force: Boolean = false) {
        // Nothing is reported until a billing id exists and the source has text.
        if (billingId.isBlank() || source.isBlank()) return
        val now = SystemClock.elapsedRealtime()
        // Unforced calls are throttled; for example, deltas at 0, 200 and 600 ms after a save
        // produce snapshots at 0 and 600 ms only.
        if (!force && now - lastBillingSave < 500) return
        lastBillingSave = now
        onBilling(JSONObject()
            .put("id", billingId)
            .put("createdAt", billingTime)
            .put("kind", "voice")
            .put("source", source)
            .put("translation", translation)
            .put("state", if (billedMicro == null) "active" else "closed")
            .apply { billedMicro?.let { put("chargedMicroUnits", it) } })
    }

    companion object {
        /**
         * One client is shared by every instance. A read timeout of 0 disables it for the
         * long-lived stream, and pings are sent every 8 seconds.
         */
        private val transport = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(8, TimeUnit.SECONDS)
            .build()

        /**
         * Evicts every idle connection from the shared pool, so the next start() opens a fresh
         * one.
         */
        fun dropIdleConnections() {
            transport.connectionPool.evictAll()
        }
    }
}
