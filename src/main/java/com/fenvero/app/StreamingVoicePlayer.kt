/*
 * Producers call enqueue from any thread, then call release() once to start a single daemon worker
 * that opens the track and writes queued chunks in arrival order. finish() lets the worker leave
 * once the queue is empty, while stop() ends it at its next loop check and drops pending chunks.
 * The volatile flags are the only state shared with the worker, and every callback runs on the
 * worker thread.
 */
package com.fenvero.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Plays PCM16 mono 24 kHz chunks on an AudioTrack as they arrive. Nothing sounds before release();
 * finish() marks the end of input, and the player then drains and reports onDrained.
 */
class StreamingVoicePlayer(
    private val volume: Float,
    private val onFirstSignal: () -> Unit,
    private val onDrained: () -> Unit,
    private val onError: () -> Unit,
    private val onBuffering: (Boolean) -> Unit,
) {
    private val queue = LinkedBlockingQueue<ByteArray>()
    private var worker: Thread? = null
    @Volatile private var finished = false
    @Volatile private var stopped = false
    @Volatile var firstSpeechAt = 0L
        private set
    @Volatile var completed = false
        private set

    fun enqueue(pcm: ByteArray) {
        if (!stopped && pcm.isNotEmpty()) queue.offer(pcm)
    }

    @Synchronized
    fun release() {
        // A second call, or one after stop, returns at once, so at most one worker runs;
        // @Synchronized keeps two racing calls from both starting one.
        if (stopped || worker != null) return
        worker = Thread(::play, "RUZH stream player").apply { isDaemon = true; start() }
    }

    fun finish() {
        finished = true
    }

    fun stop() {
        stopped = true
        queue.clear()
        // completed turns true here at once, even though a blocking write may still be running;
        // the worker then skips onDrained and onError.
        completed = true
    }

    private fun play() {
        val min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(max(min * 2, 19_200))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        try {
            check(track.state == AudioTrack.STATE_INITIALIZED)
            track.setVolume(volume)
            VoicePlayback.applyTo(track)
            track.play()
            var buffering = false
            while (!stopped) {
                val chunk = queue.poll(20, TimeUnit.MILLISECONDS)
                if (chunk == null) {
                    // An empty poll ends playback only after finish(); before that it means the
                    // producer is behind, which is reported once through onBuffering(true) until a
                    // chunk arrives.
                    if (finished && queue.isEmpty()) break
                    if (!buffering) { buffering = true; onBuffering(true) }
                    continue
                }
                if (buffering) { buffering = false; onBuffering(false) }
                check(track.write(chunk, 0, chunk.size, AudioTrack.WRITE_BLOCKING) == chunk.size)
                // firstSpeechAt is set only once, after the first chunk has actually been written
                // to the track.
                if (firstSpeechAt == 0L) {
                    firstSpeechAt = SystemClock.elapsedRealtime()
                    onFirstSignal()
                }
            }
            if (buffering) onBuffering(false)
            if (!stopped) onDrained()
        } catch (e: Exception) {
            if (!stopped) onError()
        } finally {
            completed = true
            try { track.stop() } catch (_: Exception) {}
            track.release()
        }
    }

    private companion object {
        const val RATE = 24_000
    }
}
