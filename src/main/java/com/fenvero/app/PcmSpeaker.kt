/*
 * Streams 16-bit mono PCM chunks into an AudioTrack through a bounded queue that a background
 * daemon thread drains. The first accepted chunk in enqueue creates the track and the worker.
 * Later chunks are queued, and their bytes are counted. The worker waits on a gate, buffers about
 * 1.2 seconds, then writes and plays, pausing to rebuffer when the queue runs dry. An empty array
 * in the queue marks the end; drain ends input gracefully, interrupt stops at once, and a full
 * queue or changed rate sets the overrun flag.
 */
package com.fenvero.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

internal class PcmSpeaker(
    private val onFirstWrite: (() -> Unit)? = null,
) {
    /**
     * Capacity 1024 chunks; a failed offer because the queue is full is treated as overrun by
     * enqueue and drain.
     */
    private val queue = LinkedBlockingQueue<ByteArray>(1024)
    /**
     * Bytes queued but not yet taken by the worker: added in enqueue before the offer, subtracted
     * when the worker polls a chunk, reset by interrupt.
     */
    private val bufferedBytes = AtomicLong()
    private val bufferLock = Object()
    /**
     * Single-use latch: the worker blocks until allowPlayback, drain or interrupt counts it down,
     * so audio can be queued before playback is allowed.
     */
    private val playbackGate = CountDownLatch(1)
    private var worker: Thread? = null
    private var track: AudioTrack? = null
    @Volatile private var active = false
    @Volatile private var inputFinished = false
    @Volatile private var overrun = false
    @Volatile private var everInitialized = false
    @Volatile private var buffering = false
    /**
     * When set, awaitBuffer ignores the buffered amount and waits until input finishes; set on an
     * arrival gap over 900 ms or on a rebuffer, and nothing here clears it.
     */
    @Volatile private var waitForCompleteAudio = false
    private var lastArrivalMs = 0L
    @Volatile private var wroteAudio = false
    /**
     * Frames handed to the track, counted as bytes / 2 since one mono 16-bit frame is 2 bytes.
     */
    @Volatile private var writtenFrames = 0L
    /**
     * Head position sampled while the tail plays out; pauseAndPlayedFrames uses it as a floor once
     * the track is gone.
     */
    @Volatile private var renderedFrames = 0L
    private var sampleRate = 24_000
    @Volatile var playbackSpeed: Float = VoicePlayback.speedFor(null)
        set(value) {
            // Clamped before use, so 2.0 becomes 1.5; applied at once to a live track, with
            // failures ignored.
            field = value.coerceIn(0.8f, 1.5f)
            try { track?.let { VoicePlayback.applyTo(it, field) } } catch (_: Exception) {}
        }
    @Volatile var onBufferingChanged: ((Boolean) -> Unit)? = null

    /**
     * Acts only on transitions, so repeated calls with the same value log and notify once;
     * queued_ms at 24000 Hz turns 48000 bytes into 1000 ms.
     */
    private fun setBuffering(value: Boolean) {
        if (buffering == value) return
        buffering = value
        Log.i(
            "RUZH_STREAM",
            "pcm_buffering active=$value queued_ms=${bufferedBytes.get() * 1000 / (sampleRate * 2)} " +
                "wait_for_complete=$waitForCompleteAudio"
        )
        onBufferingChanged?.invoke(value)
    }

    /**
     * Waits until 1.2 s of audio is queued (sampleRate * 2 * 1200 / 1000 bytes, 57600 at 24000
     * Hz), input finishes or playback stops; the 25 ms timed wait rechecks even without a notify.
     * Returns whether playback is still active.
     */
    private fun awaitBuffer(): Boolean {
        setBuffering(true)
        synchronized(bufferLock) {
            // Когда получение ответа закончилось, буферизация уже не поможет,
            // поэтому ждать перестаем.
            while (active && !inputFinished && (
                    waitForCompleteAudio ||
                    bufferedBytes.get() < sampleRate.toLong() * 2L * 1_200L / 1_000L
                )) {
                bufferLock.wait(25L)
            }
        }
        setBuffering(false)
        return active
    }

    /**
     * Called after every change that can end the wait in awaitBuffer.
     */
    private fun wakeBuffer() = synchronized(bufferLock) { bufferLock.notifyAll() }

    /**
     * Serialized with drain, interrupt and pauseAndPlayedFrames; empty chunks and every chunk
     * after an overrun are dropped.
     */
    @Synchronized
    fun enqueue(pcm: ByteArray, rate: Int) {
        if (pcm.isEmpty() || overrun) return
        val now = SystemClock.elapsedRealtime()
        // A silence over 900 ms between chunks while input is open switches buffering to wait for
        // the whole response.
        if (lastArrivalMs > 0L && now - lastArrivalMs > 900L && !inputFinished) {
            waitForCompleteAudio = true
            Log.i("RUZH_STREAM", "pcm_delivery_gap gap_ms=${now - lastArrivalMs}")
        }
        lastArrivalMs = now
        if (!active) {
            // Rates outside 8000..48000 fall back to 24000, so the rate check further down then
            // sees a mismatch and marks overrun.
            sampleRate = if (rate in 8_000..48_000) rate else 24_000
            val min = AudioTrack.getMinBufferSize(
                sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            // No track is created and this chunk is dropped; the next call tries again.
            if (min <= 0) return
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(max(min * 2, 19_200))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // The chunk is dropped and everInitialized stays false, so canReplay stays false.
            if (t.state != AudioTrack.STATE_INITIALIZED) { t.release(); return }
            everInitialized = true
            track = t
            active = true
            worker = Thread(
                {
                    try {
                        playbackGate.await()
                        var started = false
                        if (awaitBuffer()) VoicePlayback.applyTo(t, playbackSpeed)
                        while (active) {
                            val frame = queue.poll(20, TimeUnit.MILLISECONDS)
                            if (frame == null) {
                                if (inputFinished) break
                                // The mask reads the head position as unsigned 32-bit, so a
                                // wrapped value is not negative.
                                val outputRemaining = writtenFrames - (t.playbackHeadPosition.toLong() and 0xffffffffL)
                                // Rebuffers only after playback started and at most a quarter
                                // second remains in the track (6000 frames at 24000 Hz), then
                                // resumes only if still active.
                                if (started && outputRemaining <= sampleRate / 4) {
                                    t.pause()
                                    waitForCompleteAudio = true
                                    Log.i(
                                        "RUZH_STREAM",
                                        "pcm_rebuffer remaining_frames=$outputRemaining underruns=${t.underrunCount}"
                                    )
                                    if (awaitBuffer()) t.play()
                                }
                                continue
                            }
                            // The empty end marker from drain, interrupt or overrun handling.
                            if (frame.isEmpty()) break
                            bufferedBytes.addAndGet(-frame.size.toLong())
                            var offset = 0
                            while (offset < frame.size && active) {
                                // The first write is non-blocking so play() can follow as soon as
                                // some data is in the track; later writes block.
                                val mode = if (started) AudioTrack.WRITE_BLOCKING
                                    else AudioTrack.WRITE_NON_BLOCKING
                                val written = t.write(frame, offset, frame.size - offset, mode)
                                // Zero or an error code ends the loop through the catch below,
                                // which marks overrun only while still active.
                                if (written <= 0) {
                                    throw IllegalStateException("AudioTrack rejected PCM")
                                }
                                if (!wroteAudio) {
                                    wroteAudio = true
                                    onFirstWrite?.invoke()
                                }
                                writtenFrames += written / 2
                                offset += written
                                if (!started) {
                                    t.play()
                                    started = true
                                    val params = t.playbackParams
                                    Log.i(
                                        "RUZH_STREAM",
                                        "pcm_playback speed=${params.speed} pitch=${params.pitch}"
                                    )
                                }
                            }
                        }
                        // Gives the tail up to 1.6 s to reach the head before stop and release, so
                        // it is not cut off.
                        if (active && writtenFrames > 0L) {
                            val deadline = SystemClock.elapsedRealtime() + 1_600L
                            while (active && SystemClock.elapsedRealtime() < deadline) {
                                renderedFrames = t.playbackHeadPosition.toLong() and 0xffffffffL
                                if (renderedFrames >= writtenFrames) break
                                Thread.sleep(20)
                            }
                        }
                        Log.i(
                            "RUZH_STREAM",
                            "pcm_completed written_frames=$writtenFrames rendered_frames=$renderedFrames " +
                                "underruns=${t.underrunCount}"
                        )
                    } catch (e: Exception) {
                        // Переполнение отмечаем, только если воспроизведение еще шло.
                        // После interrupt() флаг active уже сброшен.
                        if (active) overrun = true
                        Log.i(
                            "RUZH_STREAM",
                            "pcm_player_stopped category=${e.javaClass.simpleName}"
                        )
                    } finally {
                        // Runs however the loop ended: clears the buffering state and stops and
                        // releases the track this worker owns.
                        active = false
                        setBuffering(false)
                        try { t.stop() } catch (_: Exception) {}
                        t.release()
                    }
                },
                "RUZH PCM player",
            ).apply { isDaemon = true; start() }
        }
        // A chunk at a different rate than the open track is not played; this counts as overrun
        // and stops playback.
        if (rate != sampleRate) { overrun = true; interrupt(); return }
        // Counted before the offer so the worker never polls an uncounted chunk; undone if the
        // offer fails.
        bufferedBytes.addAndGet(pcm.size.toLong())
        // Full queue: queued audio is discarded and only the end marker remains, so the worker
        // exits.
        if (!queue.offer(pcm)) {
            bufferedBytes.addAndGet(-pcm.size.toLong())
            overrun = true
            active = false
            queue.clear()
            queue.offer(ByteArray(0))
        }
        wakeBuffer()
    }

    @Synchronized
    fun pauseAndPlayedFrames(): Long {
        try { track?.pause() } catch (_: Exception) {}
        // Missing track or a failed read counts as 0, leaving renderedFrames as the result.
        val playback = try {
            track?.playbackHeadPosition?.toLong()?.and(0xffffffffL) ?: 0L
        } catch (_: Exception) {
            0L
        }
        // Берем большее из последней замеренной позиции и текущей позиции головы.
        return max(renderedFrames, playback)
    }

    fun allowPlayback() {
        // Only the first countDown has an effect; later calls do nothing.
        playbackGate.countDown()
    }

    fun hasWrittenAudio(): Boolean = wroteAudio

    /**
     * True once a track was created and no overrun happened.
     */
    fun canReplay(): Boolean = everInitialized && !overrun

    fun hadOverrun(): Boolean = overrun

    // Отмечает конец входных данных; поток воспроизведения доигрывает очередь.
    @Synchronized
    fun drain() {
        inputFinished = true
        playbackGate.countDown()
        // An inactive worker needs no marker; otherwise the marker joins the queue after all
        // pending audio.
        if (!active || queue.offer(ByteArray(0))) {
            wakeBuffer()
            return
        }
        // Даже сигнал завершения не поместился в очередь: считаем это переполнением.
        overrun = true
        active = false
        queue.clear()
        queue.offer(ByteArray(0))
        wakeBuffer()
    }

    @Synchronized
    fun interrupt() {
        playbackGate.countDown()
        active = false
        inputFinished = true
        queue.clear()
        bufferedBytes.set(0L)
        queue.offer(ByteArray(0))
        wakeBuffer()
        try { track?.pause() } catch (_: Exception) {}
        try { track?.flush() } catch (_: Exception) {}
        track = null
    }
}
