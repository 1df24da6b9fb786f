/*
 * Runs one push-to-talk speech translation between Russian and Chinese over streaming sockets.
 * prepare opens two sessions, one for each target language. begin starts a microphone thread whose
 * 200 ms PCM frames are kept in a rolling window and sent to every ready session until the
 * transcript fixes the route; the other session is then closed. Translated text is published as
 * captions, and translated audio passes through a pause compactor to a speaker, with a copy kept
 * for local replay. finish stops capture, drains and closes the chosen session, waits on a
 * completion signal that a mid-phrase language switch can replace, and builds the result. Most
 * shared state is read and written under lock from the capture thread, socket callbacks and
 * coroutines.
 */
package com.fenvero.app

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class LiveTranslator(
    private val context: Context,
    private val api: TranslationApi,
    private val scope: CoroutineScope,
    private var voiceEnabled: Boolean,
    private val onConnection: (Boolean) -> Unit = {},
    private val onInputLevel: (Float) -> Unit = {},
    private val onSessionFailure: (String) -> Unit = {},
    private val onCaption: (RealtimeCaption) -> Unit
) {
    // Time of construction. ageMs measures from it until capture starts, and canStartPrepared uses
    // it to give warm connections a two-minute window.
    private val openedAt = SystemClock.elapsedRealtime()
    // Zero means the microphone has not started; transcript and output events that arrive while it
    // is zero are dropped in onEvent.
    @Volatile private var captureStartedAt = 0L
    // Every launched connection, replay and drain job is collected here so that cancel can stop
    // them all at once.
    private val connectionJobs = ArrayList<Job>()
    private fun logEvent(event: String) {
        Log.i("RUZH_STREAM", "v0.12 turn=$openedAt $event age_ms=${ageMs()} build=0.13.1")
    }
    // Posted to the main thread and suppressed once the session is disposed, so the user sees no
    // failure for a session that has already ended.
    private fun reportSessionFailure() {
        scope.launch(Dispatchers.Main.immediate) {
            if (!disposed) onSessionFailure("Связь прервалась. Фраза отменена — проверьте интернет и повторите её")
        }
    }

    // Per-target session state. sentFrame is the absolute number of the next microphone frame this
    // session still needs; the flags track the socket's life from ready through close request to
    // closed and whether anything went wrong; source and targetText accumulate the transcripts.
    private class Channel(val target: String) {
        var socket: WebSocket? = null
        var ready: Boolean = false
        var sentFrame: Int = 0
        var closed: Boolean = false
        var gracefullyClosed: Boolean = false
        var sourceFinalized: Boolean = false
        var failed: Boolean = false
        var closeRequested: Boolean = false
        var drainingInput: Boolean = false
        var receivedOutput: Boolean = false
        val source: StringBuilder = StringBuilder()
        val targetText: StringBuilder = StringBuilder()
        /**
         * Translated audio that arrives before the route is chosen, kept so the winner can play it
         * once routing is decided; pendingBytes bounds it.
         */
        val pendingAudio: ArrayDeque<Pair<ByteArray, Int>> = ArrayDeque()
        var pendingBytes: Int = 0
        /**
         * True for sessions opened after a language switch, which must first receive the already
         * recorded frames at a limited pace.
         */
        var pacedReplay: Boolean = false
        var replayRunning: Boolean = false
    }

    // Guards channel, frame, transcript and routing state shared by the capture thread, socket
    // callbacks and coroutines.
    internal val lock = Any()
    // The callback logs how long the first PCM write took after the user released the button, and
    // only does so after a release has happened.
    @Volatile private var speaker = PcmSpeaker {
        val releasedAt = playbackReleasedAtMs
        if (releasedAt > 0) {
            logEvent("first_pcm_write_after_release_ms=${SystemClock.elapsedRealtime() - releasedAt}")
        }
    }
    // Raw PCM for recordedWav, capped at MAX_WAV_BYTES.
    private val recorded = ByteArrayOutputStream()
    private val signalLevel = PcmSignalLevel()
    // Rolling window of captured frames. frames holds absolute frame numbers frameBase through
    // nextFrame - 1, so a frame's position in the deque is its number minus frameBase.
    private val frames = ArrayDeque<ByteArray>()
    private val channels = linkedMapOf<String, Channel>()
    // Null while the language is undetermined; once set, only the channel with this key receives
    // audio and drives captions.
    private var selectedTarget: String? = null
    private var observedSource = ""
    @Volatile private var capturing = false
    private var stopping = false
    @Volatile internal var disposed = false
    private var captureThread: Thread? = null
    private var mic: AudioRecord? = null
    private var failure: String? = null
    private var previousRussian = ""
    private var previousChinese = ""
    // Set after a switch so the new channel's transcript, which starts with the earlier language,
    // cannot trigger another switch until its tail shows the expected language.
    private var awaitingNewSource = false
    private var languageSwitches = 0
    @Volatile private var audioBuffering = false
    @Volatile private var wavFinalized = false
    @Volatile private var captureIoFailed = false
    private var wavOverflow = false
    // Copies of every delivered translated buffer with its sample rate. Once maxReplayBytes would
    // be exceeded the list is cleared and replayUnavailable stays true.
    private val replayPcm = ArrayList<Pair<ByteArray, Int>>()
    private val maxReplayBytes = 8 * 1024 * 1024
    private var replayBytes = 0
    private var replayUnavailable = false
    private var playbackMuted = false
    private var nextFrame = 0
    private var frameBase = 0
    // Frames already played by speakers that a language switch replaced, so that a later switch
    // skips the right amount of earlier audio.
    private var speakerBaseFrames = 0L
    private var firstSource: Long? = null
    private var firstTranslation: Long? = null
    private var firstAudio: Long? = null
    @Volatile private var confirmedResult = false
    private var preparationStarted = false
    @Volatile private var playbackReleasedAtMs = 0L
    private var lastSourceEventAt = 0L
    // Completed when the awaited channel ends. rerouteCompleteRecording swaps in a fresh instance,
    // which is how finish learns that it must keep waiting.
    @Volatile private var completed = CompletableDeferred<Unit>()

    init {
        // Buffering changes only update the status text, so a caption is republished from the main
        // thread under the lock.
        speaker.onBufferingChanged = { buffering ->
            audioBuffering = buffering
            scope.launch(Dispatchers.Main.immediate) { synchronized(lock) { publish() } }
        }
    }

    // Idempotent. Both target directions are connected in parallel because the spoken language is
    // not yet known.
    fun prepare() {
        synchronized(lock) {
            if (preparationStarted || disposed) return
            preparationStarted = true
            logEvent("connection_preparing")
            connectionJobs += scope.launch { connect("ru") }
            connectionJobs += scope.launch { connect("zh") }
        }
    }

    // A prepared session can still be used only if recording has not started, it is under two
    // minutes old, no token or session error has occurred, and no channel has closed or failed.
    fun canStartPrepared(): Boolean = synchronized(lock) {
        !disposed &&
            captureStartedAt == 0L &&
            SystemClock.elapsedRealtime() - openedAt < 120_000 &&
            failure == null &&
            channels.values.all { !it.closed && !it.failed }
    }

    // Must be called once per instance. captureStartedAt is set before prepare so that events for
    // a warm session start counting from the press.
    fun begin(voiceEnabled: Boolean = this.voiceEnabled) {
        check(!disposed) { "Соединение уже закрыто" }
        check(!capturing) { "Микрофон уже записывает" }
        this.voiceEnabled = voiceEnabled
        captureStartedAt = SystemClock.elapsedRealtime()
        // Does nothing when the sessions were already prepared earlier.
        prepare()
        val minimum = AudioRecord.getMinBufferSize(
            RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        require(minimum > 0) { "Телефон не поддерживает потоковый микрофон 24 kHz" }
        val source = MediaRecorder.AudioSource.VOICE_RECOGNITION
        // The buffer is at least two frames, 19,200 bytes, or twice the platform minimum,
        // whichever is larger.
        val record = AudioRecord(
            source,
            RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum * 2, FRAME_BYTES * 2)
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Невозможно открыть микрофон для Realtime")
        }
        mic = record
        record.startRecording()
        capturing = true
        synchronized(lock) {
            val warmChannels = channels.values.count { it.ready && !it.closed }
            logEvent("microphone_started warm_ready=$warmChannels")
        }
        // Reads until capturing is cleared by finish or cancel. A non-positive read while still
        // capturing counts as an I/O failure, which later blocks recordedWav and marks capture as
        // not flushed.
        captureThread = Thread(Runnable {
            val buffer = ByteArray(FRAME_BYTES)
            val assembler = PcmFrameAssembler(FRAME_BYTES)
            try {
                while (capturing) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read <= 0) {
                        if (capturing) captureIoFailed = true
                        break
                    }
                    // The assembler regroups arbitrary read sizes into FRAME_BYTES chunks, and
                    // each returned chunk goes to sendPcm.
                    assembler.append(buffer, read).forEach(::sendPcm)
                }
            } catch (error: Exception) {
                if (capturing) captureIoFailed = true
                synchronized(lock) { failure = "Микрофон прервал запись" }
                logEvent("microphone_error")
            } finally {
                // Whatever partial frame remains is still sent, but a trailing odd byte means a
                // broken 16-bit sample and marks the whole capture as failed.
                val tail = assembler.finish()
                if (assembler.incompleteSampleBytes > 0) {
                    captureIoFailed = true
                    synchronized(lock) { failure = "Повреждён последний PCM-сэмпл" }
                    logEvent("microphone_unaligned_tail bytes=${assembler.incompleteSampleBytes}")
                }
                tail?.let {
                    sendPcm(it)
                    logEvent("microphone_tail_flushed bytes=${it.size}")
                }
                logEvent("microphone_closed captured_bytes=${assembler.totalBytes}")
            }
        }, "RUZH realtime microphone").apply {
            isDaemon = true
            start()
        }
    }

    // Fetches a token, registers a Channel and opens the socket. All further traffic arrives
    // through the listener, which ignores callbacks for a channel that has been replaced or
    // disposed.
    private suspend fun connect(target: String) {
        if (disposed) return
        val tokenStarted = SystemClock.elapsedRealtime()
        logEvent("token_request_started target=$target")
        val auth = try {
            api.realtimeToken(target)
        } catch (error: Exception) {
            // Cancellation is rethrown so that cancel can stop this job; every other token error
            // becomes a session failure.
            if (error is CancellationException) throw error
            synchronized(lock) {
                failure = "Потоковый перевод недоступен"
                logEvent("token_request_failed target=$target category=${error.javaClass.simpleName}")
                reportConnection(false)
            }
            return
        }
        logEvent("token_ready target=$target elapsed_ms=${SystemClock.elapsedRealtime() - tokenStarted}")
        val channel = Channel(target)
        synchronized(lock) {
            // A token that arrives after routing has picked the other language is discarded.
            if (disposed || selectedTarget != null && selectedTarget != target) return
            channels[target] = channel
            // A channel opened after a language switch starts from frameBase. If frames were
            // already dropped from the window, the recording is incomplete and the channel is
            // failed at once.
            channel.pacedReplay = languageSwitches > 0
            channel.sentFrame = frameBase
            if (frameBase > 0) {
                channel.failed = true
                logEvent("late_connection_audio_missing target=$target")
            }
        }
        val request = Request.Builder()
            .url(api.settings.realtimeUrl)
            .header("Authorization", "Bearer $auth")
            .header("Cache-Control", "no-store")
            .build()
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    // The socket is cancelled if the session was disposed or this channel was
                    // replaced while the handshake was in progress.
                    if (disposed || channels[channel.target] !== channel) {
                        webSocket.cancel()
                        return
                    }
                    channel.socket = webSocket
                }
                logEvent("socket_open target=${channel.target}")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Messages that are not valid JSON are dropped.
                val event = runCatching { JSONObject(text) }.getOrElse { return }
                onEvent(channel, event)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The decision is made under the lock, but the user callback is posted outside it.
                // Only a failure of the routed channel after capture started counts as interrupted
                // speech.
                val interruptedActiveSpeech = synchronized(lock) {
                    if (disposed || channels[channel.target] !== channel) return
                    channel.closed = true
                    channel.failed = true
                    failure = "Связь прервана. Повторите фразу"
                    logEvent("socket_failure target=${channel.target} http=${response?.code ?: 0}")
                    // A failure is reported for the routed channel, or for any channel before
                    // routing, and completion is signalled so that finish stops waiting.
                    if (selectedTarget == null || selectedTarget == channel.target) reportConnection(false)
                    if (selectedTarget == channel.target) completed.complete(Unit)
                    else if (stopping && channels.values.all { it.closed }) completed.complete(Unit)
                    captureStartedAt > 0 && selectedTarget == channel.target
                }
                if (interruptedActiveSpeech) reportSessionFailure()
            }

            // The service's close is answered, so that onClosed follows it.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                val interruptedActiveSpeech = synchronized(lock) {
                    if (disposed || channels[channel.target] !== channel) return
                    channel.closed = true
                    // A close without a prior session.closed event counts as a failure.
                    if (!channel.gracefullyClosed) channel.failed = true
                    logEvent("socket_closed target=${channel.target} clean=${channel.gracefullyClosed} code=$code")
                    if (selectedTarget == channel.target) completed.complete(Unit)
                    else if (stopping && channels.values.all { it.closed }) completed.complete(Unit)
                    !channel.gracefullyClosed && captureStartedAt > 0 && selectedTarget == channel.target
                }
                if (interruptedActiveSpeech) reportSessionFailure()
            }
        }
        synchronized(lock) {
            if (disposed) return
            // The socket is stored at once so that sends work even before onOpen; onOpen stores
            // the same instance again.
            channel.socket = http.newWebSocket(request, listener)
        }
    }

    // Called on the capture thread for every frame. After stopping is set, audio is no longer
    // accepted.
    private fun sendPcm(chunk: ByteArray) {
        synchronized(lock) {
            if (disposed || stopping) return
            signalLevel.add(chunk)?.let { level ->
                scope.launch(Dispatchers.Main.immediate) {
                    // RMS is scaled so that 6000 maps to full level: an RMS of 3000 shows as 0.5
                    // and anything above 6000 is clamped to 1.
                    onInputLevel((level.rms / 6000f).coerceIn(0f, 1f))
                }
                logEvent(
                    "microphone_level rms=${level.rms} peak=${level.peak} " +
                        "clipped=${level.clipped} samples=${level.samples} " +
                        "device_type=${mic?.routedDevice?.type ?: 0}"
                )
            }
            val maximumWavBytes = MAX_WAV_BYTES
            // At 48,000 bytes per second the 6 MiB cap holds about 131 s. Past it the WAV is
            // marked unusable instead of being truncated.
            if (recorded.size() + chunk.size <= maximumWavBytes) {
                recorded.write(chunk)
            } else {
                wavOverflow = true
            }
            frames.addLast(chunk)
            nextFrame++
            if (frames.size > MAX_PENDING_FRAMES) {
                frames.removeFirst()
                frameBase++
                channels.values.forEach { pending ->
                    if (pending.sentFrame < frameBase) pending.failed = true
                }
            }
            for (channel in channels.values) {
                // Before routing every ready channel receives the audio; afterwards only the
                // selected one does.
                if (channel.ready && (selectedTarget == null || selectedTarget == channel.target)) {
                    flush(channel)
                }
            }
        }
    }

    // Sends every frame from channel.sentFrame up to the newest. Channels that are not ready or
    // are closed get nothing yet and catch up on a later call.
    private fun flush(channel: Channel) {
        if (channel.closed || !channel.ready) return
        // Paced replay sends one stored frame each 100 ms, twice real time for 200 ms frames, on a
        // single job guarded by replayRunning. When it reaches nextFrame it turns itself off, and
        // later calls use the direct path.
        if (channel.pacedReplay) {
            if (channel.replayRunning) return
            channel.replayRunning = true
            connectionJobs += scope.launch(Dispatchers.IO) {
                while (true) {
                    val keepGoing = synchronized(lock) {
                        if (disposed || channels[channel.target] !== channel || channel.closed) return@launch
                        if (channel.sentFrame >= nextFrame) {
                            channel.pacedReplay = false
                            channel.replayRunning = false
                            logEvent(
                                "language_replay_caught_up target=${channel.target} " +
                                    "frames=${channel.sentFrame}"
                            )
                            return@synchronized false
                        }
                        // Converts the absolute frame number to a deque position; a frame already
                        // evicted from the window ends the replay as a failure.
                        val index = channel.sentFrame - frameBase
                        if (index !in frames.indices) {
                            channel.failed = true
                            return@launch
                        }
                        val payload = JSONObject()
                            .put("type", "session.input_audio_buffer.append")
                            .put("audio", Base64.encodeToString(frames.elementAt(index), Base64.NO_WRAP))
                            .toString()
                        if (channel.socket?.send(payload) == true) {
                            channel.sentFrame++
                            true
                        } else {
                            channel.failed = true
                            return@launch
                        }
                    }
                    if (!keepGoing) return@launch
                    delay(100)
                }
            }
            return
        }
        // If frames this channel never sent were evicted, it skips ahead and is marked failed,
        // because the upstream audio now has a gap.
        if (channel.sentFrame < frameBase) {
            channel.failed = true
            channel.sentFrame = frameBase
            logEvent("audio_frames_lost target=${channel.target}")
        }
        var frameNumber = frameBase
        for (chunk in frames) {
            if (frameNumber >= channel.sentFrame) {
                val payload = JSONObject()
                    .put("type", "session.input_audio_buffer.append")
                    .put("audio", Base64.encodeToString(chunk, Base64.NO_WRAP))
                    .toString()
                if (channel.socket?.send(payload) != true) {
                    channel.failed = true
                    logEvent("audio_send_failed target=${channel.target}")
                    return
                }
                if (channel.sentFrame == 0) logEvent("first_input_sent target=${channel.target}")
                // Uses absolute numbering: with frameBase 10 and sentFrame 12, chunks 10 and 11
                // are skipped, and after sending chunk 12 sentFrame becomes 13.
                channel.sentFrame = frameNumber + 1
            }
            frameNumber++
        }
    }

    // Handles every server event under the lock. Events from a channel that has been replaced or
    // disposed are ignored because the identity check fails.
    private fun onEvent(channel: Channel, event: JSONObject): Unit = synchronized(lock) {
        if (disposed || channels[channel.target] !== channel) return
        when (event.optString("type")) {
            "session.created" -> {
                // The first message after session creation asks the server for far-field noise
                // reduction on the input audio.
                val noiseConfiguration = JSONObject()
                    .put(
                        "audio",
                        JSONObject().put(
                            "input",
                            JSONObject().put("noise_reduction", JSONObject().put("type", "far_field"))
                        )
                    )
                val configured = channel.socket?.send(
                    JSONObject()
                        .put("type", "session.update")
                        .put("session", noiseConfiguration)
                        .toString()
                ) == true
                if (!configured) {
                    channel.failed = true
                    logEvent("input_configuration_send_failed target=${channel.target}")
                    reportConnection(false)
                }
                // The channel becomes ready even if the configuration send failed; the failure has
                // already been recorded in failed.
                channel.ready = true
                logEvent("session_created target=${channel.target}")
                // The connection is shown as ready only when both directions are ready.
                if (channels.values.count { it.ready && !it.closed } == 2) reportConnection(true)
                if (selectedTarget == null || selectedTarget == channel.target) flush(channel)
                // A session that finishes its setup after routing chose the other language is
                // closed right away. One that finishes after release is drained and closed.
                if (selectedTarget != null && selectedTarget != channel.target) closeChannel(channel)
                else if (stopping) closeChannelAfterDrain(channel)
            }
            "session.input_transcript.delta" -> {
                if (captureStartedAt == 0L) return
                if (selectedTarget != null && selectedTarget != channel.target) return
                val delta = event.optString("delta")
                channel.source.append(delta)
                lastSourceEventAt = SystemClock.elapsedRealtime()
                val snapshot = channel.source.toString()
                // Counts letters of each script in the transcript for the log: CJK ideographs
                // including Extension A and the compatibility block, Cyrillic А through я plus Ё
                // and ё, and ASCII letters.
                val han = snapshot.count { it.code in 0x3400..0x9fff || it.code in 0xf900..0xfaff }
                val cyrillic = snapshot.count { it.code in 0x0410..0x044f || it == 'ё' || it == 'Ё' }
                val latin = snapshot.count { it.code in 97..122 || it.code in 65..90 }
                logEvent(
                    "source_subtitle_progress target=${channel.target} " +
                        "chars=${channel.source.length} han=$han cyr=$cyrillic latin=$latin " +
                        "after_release=$stopping"
                )
                if (firstSource == null && delta.isNotEmpty()) {
                    firstSource = ageMs()
                    logEvent("first_source_subtitle")
                }
                if (selectedTarget == null) {
                    // The route is locked only when the transcript and the language
                    // detector agree on the source language.
                    val detectedSource = RealtimeRouteLogic.sourceFromTranscript(channel.source.toString())
                    val confirmedSource = detectedSource?.takeIf {
                        SupportedSpeechLanguage.detect(context, channel.source.toString()) == it
                    }
                    val locked = RealtimeRouteLogic.targetFromSource(confirmedSource)
                    if (locked != null) {
                        selectedTarget = locked
                        logEvent("language_routed target=$locked")
                        // If the winning channel has already failed or closed, the user is told at
                        // once that the phrase is lost.
                        channels[locked]?.let { new ->
                            if (new.failed || new.closed) reportSessionFailure()
                        }
                        channels.values.filter { it.target != locked }.forEach(::closeChannel)
                        channels[locked]?.let {
                            // The winner first receives any frames it missed, then the translated
                            // audio it had produced while both channels were still running.
                            flush(it)
                            deliverPendingAudio(it)
                        }
                    }
                }
                // A switch is considered only when the tail of the transcript is in a language
                // other than this channel's expected source, and the detector confirms that tail's
                // language.
                if (selectedTarget == channel.target) {
                    val whole = channel.source.toString()
                    val tail = RuZhSpeechParts.tail(whole)
                    if (tail?.first == RealtimeRouteLogic.targetFromSource(channel.target)) {
                        awaitingNewSource = false
                    }
                    if (!awaitingNewSource && tail != null && tail.first != RealtimeRouteLogic.targetFromSource(channel.target) &&
                        SupportedSpeechLanguage.detect(context, tail.second) == tail.first
                    ) {
                        rerouteCompleteRecording(channel, tail.first)
                        return
                    }
                }
                // After routing, captions show the winner's transcript, or this channel's
                // transcript while the winner's is still empty.
                val locked = selectedTarget?.let { channels[it]?.source?.toString() }.orEmpty()
                observedSource = if (selectedTarget != null) locked.ifEmpty { channel.source.toString() } else channel.source.toString()
                publish()
            }
            "session.input_transcript.completed", "session.input_transcript.done" -> {
                if (selectedTarget != null && selectedTarget != channel.target) return
                // The final transcript replaces the streamed deltas; if both fields are blank the
                // deltas are kept.
                val text = event.optString("transcript").ifBlank { event.optString("text") }
                if (text.isNotBlank()) {
                    channel.source.setLength(0)
                    channel.source.append(text)
                    channel.sourceFinalized = true
                    if (selectedTarget == channel.target) observedSource = text
                    publish()
                }
            }
            "session.output_transcript.delta" -> {
                if (captureStartedAt == 0L) return
                logFirstUpstreamOutput(channel, "text")
                if (selectedTarget != null && selectedTarget != channel.target) return
                channel.targetText.append(event.optString("delta"))
                if (selectedTarget == channel.target) {
                    if (firstTranslation == null) {
                        firstTranslation = ageMs()
                        logEvent("first_translated_subtitle")
                    }
                    publish()
                }
            }
            "session.output_audio.delta" -> {
                if (captureStartedAt == 0L) return
                logFirstUpstreamOutput(channel, "audio")
                // Audio that fails to decode becomes empty, so it is neither played nor queued.
                val audio = runCatching {
                    Base64.decode(event.optString("delta"), Base64.DEFAULT)
                }.getOrDefault(ByteArray(0))
                val sampleRate = event.optInt("sample_rate", RATE)
                if (selectedTarget == channel.target) {
                    playAudio(audio, sampleRate)
                } else if (selectedTarget == null && audio.isNotEmpty()) {
                    // Queued audio before routing is capped per channel at 8 MiB. Overflow fails
                    // that channel instead of dropping audio silently.
                    if (channel.pendingBytes + audio.size <= maxReplayBytes) {
                        channel.pendingAudio.addLast(audio to sampleRate)
                        channel.pendingBytes += audio.size
                    } else {
                        channel.failed = true
                        logEvent("pending_audio_overflow target=${channel.target}")
                    }
                }
            }
            "session.updated" -> {
                logEvent("input_configuration_confirmed target=${channel.target}")
            }
            "session.closed" -> {
                // A close the server announced is graceful. The source counts as final if any
                // transcript text exists.
                channel.closed = true
                channel.gracefullyClosed = true
                channel.sourceFinalized = channel.source.isNotBlank()
                logEvent(
                    "session_closed target=${channel.target} " +
                        "source_chars=${channel.source.length} " +
                        "translated_chars=${channel.targetText.length}"
                )
                if (selectedTarget == channel.target ||
                    (stopping && channels.values.all { it.closed })
                ) {
                    completed.complete(Unit)
                }
            }
            "error" -> {
                // A server error ends the channel. Completion fires if it was the awaited channel,
                // or if every channel is closed once the user has released.
                failure = "Не удалось начать потоковый перевод"
                channel.closed = true
                channel.failed = true
                logEvent("session_error target=${channel.target}")
                if (selectedTarget == null || selectedTarget == channel.target) reportConnection(false)
                if (selectedTarget == channel.target || stopping && channels.values.all { it.closed }) {
                    completed.complete(Unit)
                }
            }
        }
    }

    /** Shortens pauses in the translated speech before it is played. */
    private var pauseCompactor = SpeechPauseCompactor()
    // Rate of the last translated chunk, used to flush the compactor's held-back tail and to
    // convert its removed bytes to milliseconds.
    private var playbackRate = RATE

    private fun playAudio(pcm: ByteArray, sampleRate: Int) {
        playbackRate = sampleRate
        deliverSpeechAudio(pauseCompactor.append(pcm, sampleRate), sampleRate)
    }

    // The first translated audio time is recorded even when voice is off. The replay copy and
    // playback are skipped only when voice is off, and playback alone when the session is muted.
    private fun deliverSpeechAudio(pcm: ByteArray, sampleRate: Int) {
        if (pcm.isEmpty()) return
        if (firstAudio == null) {
            firstAudio = ageMs()
            logEvent("first_translated_audio_received")
        }
        if (!voiceEnabled) return
        runCatching {
            // A copy of every delivered buffer is kept so the translation can be
            // replayed locally after the session.
            if (!replayUnavailable && replayBytes + pcm.size <= maxReplayBytes) {
                replayPcm += pcm.copyOf() to sampleRate
                replayBytes += pcm.size
            } else {
                replayUnavailable = true
                replayPcm.clear()
            }
            // Playback speed is refreshed for every chunk because the route can change in the
            // middle of a phrase.
            if (!playbackMuted) {
                speaker.playbackSpeed = VoicePlayback.speedFor(selectedTarget)
                speaker.enqueue(pcm, sampleRate)
            }
        }
    }

    private fun logFirstUpstreamOutput(channel: Channel, kind: String) {
        if (channel.receivedOutput) return
        channel.receivedOutput = true
        logEvent("first_upstream_output target=${channel.target} kind=$kind")
    }

    // Drains the queue in arrival order through the normal playback path, so compaction and the
    // replay copy apply as well.
    private fun deliverPendingAudio(winner: Channel) {
        while (winner.pendingAudio.isNotEmpty()) {
            val (audio, sampleRate) = winner.pendingAudio.removeFirst()
            winner.pendingBytes -= audio.size
            playAudio(audio, sampleRate)
        }
    }

    // Builds the two-language panels shown after a switch: text saved before the switch plus this
    // channel's portion in each language. The translation is appended to the panel of the target
    // language.
    private fun nativePanels(channel: Channel?): Pair<String, String> {
        val winner = selectedTarget
        val wholeSource = channel?.source?.toString().orEmpty()
        val translated = channel?.targetText?.toString().orEmpty()
        val newRussian = RuZhSpeechParts.only(wholeSource, "ru")
            .let { if (winner == "ru") RuZhSpeechParts.join(it, translated) else it }
        val newChinese = RuZhSpeechParts.only(wholeSource, "zh")
            .let { if (winner == "zh") RuZhSpeechParts.join(it, translated) else it }
        return RuZhSpeechParts.join(previousRussian, newRussian) to
            RuZhSpeechParts.join(previousChinese, newChinese)
    }

    // Handles a change of language in the middle of a phrase: saves the text so far into the
    // panels, routes to the other target, restarts playback without repeating audio already heard,
    // and opens a new session that gets the whole recording again.
    private fun rerouteCompleteRecording(old: Channel, sourceLanguage: String) {
        // The language targetFromSource gives for the old target is used as the old source
        // language, with ru as the fallback.
        val oldSourceLanguage = RealtimeRouteLogic.targetFromSource(old.target) ?: "ru"
        val spokenBeforeSwitch = RuZhSpeechParts.only(old.source.toString(), oldSourceLanguage)
        val spokenAfterSwitch = RuZhSpeechParts.only(old.source.toString(), sourceLanguage)
        // If the old session's translation ends with the newly spoken text of four or more
        // characters, that echoed part is removed from the saved translation.
        val translationBeforeSwitch = old.targetText.toString().trim().let { text ->
            if (spokenAfterSwitch.length >= 4 && text.endsWith(spokenAfterSwitch)) {
                text.dropLast(spokenAfterSwitch.length).trim()
            } else {
                text
            }
        }
        if (oldSourceLanguage == "ru") {
            previousRussian = RuZhSpeechParts.join(previousRussian, spokenBeforeSwitch)
            previousChinese = RuZhSpeechParts.join(previousChinese, translationBeforeSwitch)
        } else {
            previousChinese = RuZhSpeechParts.join(previousChinese, spokenBeforeSwitch)
            previousRussian = RuZhSpeechParts.join(previousRussian, translationBeforeSwitch)
        }
        awaitingNewSource = true
        // The old signal is completed only after the new one is installed, so finish sees that the
        // signal changed and keeps waiting.
        val previousCompletion = completed
        completed = CompletableDeferred()
        previousCompletion.complete(Unit)
        languageSwitches++
        val target = RealtimeRouteLogic.targetFromSource(sourceLanguage) ?: return
        selectedTarget = target
        old.socket?.cancel()
        old.closed = true
        // Any earlier session for the new target is dropped. A placeholder that is not ready takes
        // its key, so audio is not sent to it until connect installs the real channel.
        channels.remove(target)?.socket?.cancel()
        channels[target] = Channel(target)
        // Speech still held back by the compactor belongs to the old turn.
        deliverSpeechAudio(pauseCompactor.finish(), playbackRate)
        val oldPcm = replayPcm.map { it.first.copyOf() to it.second }
        // Counts frames played across all speakers so far. The old speaker is then interrupted and
        // a new one is built with the same buffering callback.
        val playedFrames = speakerBaseFrames + speaker.pauseAndPlayedFrames()
        val onBuffering = speaker.onBufferingChanged
        speaker.interrupt()
        speaker = PcmSpeaker {
            val released = playbackReleasedAtMs
            if (released > 0) {
                logEvent("first_pcm_write_after_release_ms=${SystemClock.elapsedRealtime() - released}")
            }
        }
        // The new speaker keeps the status text's buffering callback.
        speaker.onBufferingChanged = onBuffering
        speaker.playbackSpeed = VoicePlayback.speedFor(target)
        speakerBaseFrames = playedFrames
        // Skip the part of the earlier translation that has already been played.
        var bytesToSkip = playedFrames * 2
        oldPcm.forEach { (pcm, sampleRate) ->
            if (bytesToSkip >= pcm.size) {
                bytesToSkip -= pcm.size
                return@forEach
            }
            val remaining = if (bytesToSkip > 0) pcm.copyOfRange(bytesToSkip.toInt(), pcm.size) else pcm
            bytesToSkip = 0
            if (!playbackMuted) speaker.enqueue(remaining, sampleRate)
        }
        // If the user already released the button, playback of the re-queued audio is allowed
        // right away.
        if (playbackReleasedAtMs > 0 && !playbackMuted) speaker.allowPlayback()
        pauseCompactor = SpeechPauseCompactor() // old turn has already been emitted above
        observedSource = ""
        logEvent("language_switch_recover target=$target switch=$languageSwitches frames=$nextFrame")
        publish()
        // The new channel is created with pacedReplay set because languageSwitches is now above
        // zero, so it receives the recording from frameBase at a limited pace.
        connectionJobs += scope.launch(Dispatchers.IO) { connect(target) }
    }

    // Callers hold the lock. It builds an immutable caption snapshot and delivers it on the main
    // thread.
    internal fun publish() {
        val target = selectedTarget
        val winner = target?.let { channels[it] }
        val translated = winner?.targetText?.toString().orEmpty()
        if (translated.isNotBlank() && firstTranslation == null) firstTranslation = ageMs()
        val localizedSource = winner?.source?.toString().orEmpty().ifEmpty { observedSource }
        val ru = if (languageSwitches > 0) nativePanels(winner).first else null
        val zh = if (languageSwitches > 0) nativePanels(winner).second else null
        val sourceLanguage = target?.let(RealtimeRouteLogic::targetFromSource)
        // Buffering takes priority, then undetected language, then finishing; otherwise the text
        // says translation is running.
        val status = when {
            audioBuffering -> "Накапливаем звук для плавной озвучки…"
            target == null -> "Определяем язык…"
            stopping -> "Завершаем перевод…"
            else -> "Переводим во время речи"
        }
        val snapshot = RealtimeCaption(
            original = localizedSource,
            translation = translated,
            sourceLanguage = sourceLanguage,
            targetLanguage = target,
            firstSourceMs = firstSource,
            firstTranslationMs = firstTranslation,
            firstVoiceMs = firstAudio,
            russianPanel = ru,
            chinesePanel = zh,
            note = status
        )
        scope.launch(Dispatchers.Main.immediate) { onCaption(snapshot) }
    }

    // Sends session.close once, and only to a ready, open channel. If the send fails, the channel
    // is closed at once and completion fires if it was the awaited one.
    private fun closeChannel(channel: Channel) {
        if (channel.closed || !channel.ready || channel.closeRequested) return
        channel.closeRequested = true
        if (channel.socket?.send(JSONObject().put("type", "session.close").toString()) != true) {
            channel.failed = true
            channel.closed = true
            if (selectedTarget == channel.target) completed.complete(Unit)
        }
    }

    // Pads the input with silence so the server can finish the trailing speech before the close
    // request.
    private fun closeChannelAfterDrain(channel: Channel) {
        if (channel.closed || !channel.ready || channel.closeRequested || channel.drainingInput) return
        channel.drainingInput = true
        val silence = ByteArray(FRAME_BYTES)
        val payload = JSONObject()
            .put("type", "session.input_audio_buffer.append")
            .put("audio", Base64.encodeToString(silence, Base64.NO_WRAP))
            .toString()
        connectionJobs += scope.launch {
            // A paced replay must catch up before the channel is drained and closed.
            while (synchronized(lock) { channel.pacedReplay && !channel.failed && !channel.closed && !disposed }) {
                delay(25)
            }
            repeat(6) { // 1.2 s of silence, one 200 ms frame at a time
                synchronized(lock) {
                    if (disposed || channel.closed || channel.closeRequested) return@launch
                    if (channel.socket?.send(payload) != true) channel.failed = true
                }
                delay(200)
            }
            synchronized(lock) {
                if (disposed || channel.closed || channel.closeRequested) return@launch
                // The last two frames bring the padding to eight frames, 1.6 s, before
                // session.close is sent.
                repeat(2) {
                    if (channel.socket?.send(payload) != true) channel.failed = true
                }
                logEvent("input_drain_completed target=${channel.target}")
                closeChannel(channel)
            }
        }
    }

    // Milliseconds since capture started, or since construction if capture has not started.
    private fun ageMs(): Long = SystemClock.elapsedRealtime() - (captureStartedAt.takeIf { it > 0 } ?: openedAt)

    private fun reportConnection(ready: Boolean) {
        scope.launch(Dispatchers.Main.immediate) { if (!disposed) onConnection(ready) }
    }

    /** Allows the speaker to start playing translated audio. */
    fun releasePlayback() {
        // Only the first release time is kept, for the latency log in the speaker callback.
        if (playbackReleasedAtMs == 0L) playbackReleasedAtMs = SystemClock.elapsedRealtime()
        speaker.allowPlayback()
    }

    /** Silences all further translated audio of this session. */
    fun mutePlayback() {
        synchronized(lock) {
            playbackMuted = true
            speaker.interrupt()
        }
    }

    fun stopPartialPlaybackAndCheckAudible(): Boolean {
        speaker.interrupt()
        return speaker.hasWrittenAudio()
    }

    fun hasStreamedVoice(): Boolean = synchronized(lock) {
        // True only if voice was on, translated audio arrived, a route was chosen, and the speaker
        // reports it can replay.
        voiceEnabled && firstAudio != null && selectedTarget != null && speaker.canReplay()
    }
    fun hasAudiblyStarted(): Boolean = speaker.hasWrittenAudio()

    fun hasUnsupportedSpeech(): Boolean = synchronized(lock) {
        val sources = channels.values.map { it.source.toString() }.filter { it.isNotBlank() }
        // True when at least one channel heard text and the detector recognises none of it.
        sources.isNotEmpty() && sources.all { SupportedSpeechLanguage.detect(context, it) == null }
    }

    fun hasLanguageSwitches(): Boolean = synchronized(lock) { languageSwitches > 0 }
    fun wasConfirmed(): Boolean = confirmedResult
    fun hasAudioOverrun(): Boolean = speaker.hadOverrun()

    fun hasFinalInputTranscript(): Boolean = synchronized(lock) {
        selectedTarget?.let { channels[it]?.sourceFinalized } == true
    }

    /**
     * Replays the translated audio of the finished session from memory, without
     * any network request.
     */
    fun replayTranslationAudio(): Boolean = synchronized(lock) {
        // Works only after finish or cancel has disposed the session and a complete replay copy
        // exists. The current speaker is replaced by a fresh one.
        if (!disposed || replayUnavailable || replayPcm.isEmpty()) return false
        speaker.interrupt()
        val replay = PcmSpeaker()
        // Replay uses the same conversation rate as the original output.
        replay.playbackSpeed = VoicePlayback.speedFor(selectedTarget)
        speaker = replay
        replayPcm.forEach { (pcm, sampleRate) -> replay.enqueue(pcm, sampleRate) }
        replay.drain()
        replay.canReplay()
    }

    // Must follow begin. It stops the microphone, flushes and drains the open sessions, waits for
    // the selected one to close, then commits a result only when every quality condition holds;
    // null means a fallback is needed.
    suspend fun finish(onCaptureStopped: () -> Unit = {}): TranslationResult? {
        releasePlayback()
        capturing = false
        logEvent("finger_released")
        // Capture counts as flushed only if the thread ended within 2.4 s and no read failed; this
        // also decides whether recordedWav returns a recording.
        val captureFlushed = withContext(Dispatchers.IO) {
            runCatching { mic?.stop() }
            runCatching { captureThread?.join(2_400) }
                .onFailure { Thread.currentThread().interrupt() }
            val terminated = captureThread?.isAlive != true && !captureIoFailed
            wavFinalized = terminated
            if (!terminated) synchronized(lock) { failure = "Микрофон не завершил запись полностью" }
            runCatching { mic?.release() }
            mic = null
            if (!terminated) captureThread?.interrupt()
            captureThread = null
            terminated
        }
        onCaptureStopped()
        // Setting stopping stops sendPcm and publish's normal status. Each open channel gets its
        // last frames; a channel that still lacks frames, and is not mid-replay, is marked failed
        // before it is drained.
        synchronized(lock) {
            stopping = true
            for (channel in channels.values) {
                if (channel.ready && !channel.closed && !channel.closeRequested) {
                    flush(channel)
                    if (channel.sentFrame != nextFrame && !channel.pacedReplay) {
                        channel.failed = true
                        logEvent(
                            "audio_flush_incomplete target=${channel.target} " +
                                "pending=${nextFrame - channel.sentFrame}"
                        )
                    }
                    closeChannelAfterDrain(channel)
                }
            }
            // A token failure, or channels that all closed before the release, leaves no channel
            // that could ever close, so nothing else would end the wait.
            if (channels.values.all { it.closed } && (channels.isNotEmpty() || failure != null)) {
                completed.complete(Unit)
            }
        }
        // Waits for the selected channel to close; a language switch replaces the
        // awaited completion, so the wait starts over.
        var sessionClosed = false
        // A timeout ends the wait without a closed session. After a completion, source events are
        // allowed to settle: 150 ms, then up to 850 ms more while events arrive less than 150 ms
        // apart.
        while (!disposed) {
            val done = synchronized(lock) { completed }
            val drainBudgetMs = synchronized(lock) {
                // Recorded bytes divided by 96 is half the recording's length in ms. 10 s is
                // 480,000 bytes, giving 5,000 + 3,000, so the budget after a switch is 23,000 ms.
                val interruptedReplayMs = (recorded.size() / 96L) + 3_000L
                15_000L + if (languageSwitches > 0) interruptedReplayMs else 0L
            }
            if (withTimeoutOrNull(drainBudgetMs) { done.await() } == null) break
            delay(150)
            withTimeoutOrNull(850) {
                while (
                    synchronized(lock) {
                        SystemClock.elapsedRealtime() - lastSourceEventAt < 150
                    }
                ) {
                    delay(25)
                }
            }
            // If a language switch replaced the signal during the wait, the loop waits again for
            // the new channel.
            if (synchronized(lock) { done === completed }) {
                sessionClosed = true
                break
            }
        }
        if (!sessionClosed) logEvent("session_timeout_awaiting_closed")
        val result = synchronized(lock) {
            // No route means no result.
            val target = selectedTarget ?: return@synchronized null
            val channel = channels[target]
            val translated = channel?.targetText?.toString().orEmpty().trim()
            val accumulatedSource = channel?.source?.toString().orEmpty().ifEmpty { observedSource }.trim()
            // After a language switch only the speech in this channel's source
            // language belongs to the result.
            val source = if (languageSwitches > 0) {
                val sourceTarget = RealtimeRouteLogic.targetFromSource(target)
                RuZhSpeechParts.only(accumulatedSource, sourceTarget ?: "ru")
            } else {
                accumulatedSource
            }
            val sourceLanguage = RealtimeRouteLogic.targetFromSource(target) ?: "ru"
            // The result is committed only if the session closed gracefully without failure, both
            // texts exist, capture was flushed, every frame was sent, the speaker never overran,
            // and the texts match the expected languages.
            if (RealtimeCompletionPolicy.canCommit(
                    channel?.gracefullyClosed == true,
                    channel?.failed == true,
                    target,
                    source,
                    translated,
                    captureFlushed,
                    channel?.sentFrame == nextFrame,
                    !speaker.hadOverrun()
                ) &&
                RealtimeResultQuality.matchesLanguages(source, translated, sourceLanguage, target)
            ) {
                TranslationResult(
                    source,
                    translated,
                    sourceLanguage,
                    target,
                    "openai_realtime",
                    russianPanel = if (languageSwitches > 0) nativePanels(channel).first else null,
                    chinesePanel = if (languageSwitches > 0) nativePanels(channel).second else null
                )
            } else {
                null
            }
        }
        // Disposal makes later socket callbacks return early; the sockets are closed with a normal
        // close code.
        synchronized(lock) { disposed = true; channels.values.forEach { it.socket?.close(1000, "Done") } }
        confirmedResult = result != null
        synchronized(lock) {
            // Audio the compactor still holds is played and copied for replay before the speaker
            // drains.
            deliverSpeechAudio(pauseCompactor.finish(), playbackRate)
        }
        // Converts removed bytes to ms: 48,000 bytes removed at 24,000 Hz is 1,000 ms.
        logEvent("speech_pause_compacted removed_ms=${pauseCompactor.removedBytes * 1000 / (playbackRate * 2)}")
        speaker.drain()
        val outcome = if (result == null) "fallback_needed" else "confirmed"
        logEvent("finish outcome=$outcome frames=$nextFrame captured_bytes=${recorded.size()}")
        return result
    }

    /** PCM WAV of the captured microphone audio. Null means no reliable recording. */
    fun recordedWav(): ByteArray? = synchronized(lock) {
        val pcm = recorded.toByteArray()
        if (!wavFinalized || wavOverflow || pcm.size < 2_400) return null // shorter than 50 ms
        // Standard 44-byte PCM WAV header: RIFF size is data plus 36, mono 16-bit at 24 kHz, byte
        // rate 48,000, block align 2.
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            putInt(pcm.size + 36)
            put("WAVE".toByteArray())
            put("fmt ".toByteArray())
            putInt(16)
            putShort(1)
            putShort(1)
            putInt(RATE)
            putInt(RATE * 2)
            putShort(2)
            putShort(16)
            put("data".toByteArray())
            putInt(pcm.size)
        }.array() + pcm
    }

    // Stops everything without building a result. Completing the signal wakes a finish that may be
    // waiting.
    fun cancel() {
        logEvent("session_cancelled recording=${captureStartedAt > 0}")
        capturing = false
        disposed = true
        runCatching { mic?.stop() }
        runCatching { captureThread?.join(1_200) }.onFailure { Thread.currentThread().interrupt() }
        runCatching { mic?.release() }
        mic = null
        captureThread = null
        synchronized(lock) { connectionJobs.forEach(Job::cancel); channels.values.forEach { it.socket?.cancel() } }
        speaker.interrupt()
        completed.complete(Unit)
    }

    internal companion object {
        private const val RATE = 24_000
        /**
         * 24,000 samples per second times 2 bytes times 0.2 s gives 9,600 bytes.
         */
        private const val FRAME_BYTES = 9_600 // exactly 200 ms of mono PCM16 at 24 kHz
        /**
         * 700 frames of 200 ms keep up to 140 s of audio available for late or replayed sessions.
         */
        private const val MAX_PENDING_FRAMES = 700
        const val MODEL_URL =
            "wss://api.openai.com/v1/realtime/translations?model=gpt-realtime-translate"
        private const val MAX_WAV_BYTES = 6_291_456 // 6 MiB
        /**
         * Shared client: pings every 8 s keep the long-lived sockets alive, and a read timeout of
         * zero disables the read timeout for pauses in speech.
         */
        private val http: OkHttpClient = OkHttpClient.Builder()
            .pingInterval(8, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }
}
