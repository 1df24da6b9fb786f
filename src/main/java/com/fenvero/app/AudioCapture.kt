/*
 * Records mono 16-bit PCM from the microphone on a background thread, keeps it in memory and, on
 * stop, checks the take and returns it wrapped as a WAV byte array. start opens the AudioRecord
 * and launches a worker that reads until running is cleared, a read fails or the size cap is hit,
 * optionally passing each chunk and a 0..1 input level to callbacks. The running, overflow and
 * readFailed flags are volatile because the worker and the caller share them. stop or cancel must
 * follow every start so the recorder is released.
 */
package com.fenvero.app

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioCapture {
    private var recorder: AudioRecord? = null
    private var captured = ByteArrayOutputStream()
    private var sampleRate = 16000
    private var worker: Thread? = null

    @Volatile private var running = false

    @Volatile private var overflow = false

    @Volatile private var readFailed = false

    @SuppressLint("MissingPermission")
    fun start(
        rate: Int = 16000,
        onPcm: ((ByteArray) -> Unit)? = null,
        onInputLevel: (Float) -> Unit = {},
    ) {
        // The captured buffer and both error flags are replaced for each session, so stop reports
        // only on this take.
        check(!running) { "Запись уже идёт" }
        captured = ByteArrayOutputStream()
        overflow = false
        readFailed = false
        // Only 16 or 24 kHz is accepted; the rate is kept for the length check in stop and for the
        // WAV header.
        require(rate == 16000 || rate == 24000)
        sampleRate = rate
        val minimum = AudioRecord.getMinBufferSize(
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive minimum means this rate or format is unsupported, so the code fails
        // before building a recorder.
        require(minimum > 0) { "Микрофон недоступен" }
        // The buffer is twice the minimum but never under 4096 bytes; for example, a minimum of
        // 1280 gives 4096.
        val audio = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum * 2, 4096),
        )
        // A failed constructor is detected through its state rather than an exception, and the
        // recorder is released before the error is thrown.
        if (audio.state != AudioRecord.STATE_INITIALIZED) {
            audio.release()
            throw IllegalStateException("Не удалось открыть микрофон")
        }
        recorder = audio
        audio.startRecording()
        running = true
        worker = Thread({
            // Each read fills up to 1024 bytes, which is 512 samples.
            val buffer = ByteArray(1024)
            val signal = PcmSignalLevel(4000)
            try {
                while (running) {
                    // A non-positive result ends the loop, but it counts as a failure only while
                    // running is still set, so a read cut short by stop or cancel is not reported.
                    val read = audio.read(buffer, 0, buffer.size)
                    if (read <= 0) {
                        if (running) readFailed = true
                        return@Thread
                    }
                    // Stop capturing once the buffered PCM would exceed 6 MiB
                    if (captured.size() + read > 6_291_456) {
                        // Overflow ends capture instead of dropping audio, and stop then reports
                        // it. The 6_291_456-byte cap is about 196 s at 16 kHz (32000 bytes per
                        // second).
                        overflow = true
                        running = false
                        return@Thread
                    }
                    captured.write(buffer, 0, read)
                    // Each callback gets its own copy trimmed to the bytes read, so reuse of the
                    // buffer doesn't change data already handed out.
                    onPcm?.invoke(buffer.copyOf(read))
                    // A level is delivered only when add returns one; rms is divided by 6000 and
                    // clamped, so an rms of 3000 gives 0.5.
                    signal.add(buffer.copyOf(read))?.let { level ->
                        onInputLevel((level.rms / 6_000f).coerceIn(0f, 1f))
                    }
                }
            } catch (_: Exception) {
                if (running) readFailed = true
            } finally {
                // Clearing running here lets a later start pass its check even when the worker
                // ended by itself.
                running = false
            }
        }, "RUZH AudioRecorder").also { it.start() }
    }

    fun stop(): ByteArray {
        // Waits briefly for the loop to see the flag, then stops the recorder to end a read still
        // in progress, then waits up to 1.5 s more.
        running = false
        val audio = recorder
        try {
            worker?.join(350)
            try {
                audio?.stop()
            } catch (_: Exception) {
            }
            worker?.join(1_500)
            check(worker?.isAlive != true) { "Микрофон не завершил запись" }
            check(!readFailed) { "Микрофон прервал запись" }
            check(!overflow) { "Запись слишком длинная. Разделите речь на более короткие фразы" }
            val pcm = captured.toByteArray()
            // sampleRate * 2 / 5 bytes is 0.2 s of audio; at 16 kHz that is 6400 bytes.
            check(pcm.size >= sampleRate * 2 / 5) { "Слишком короткая запись" }
            check(pcm.size % 2 == 0) { "Микрофон вернул неполный аудиосэмпл" }
            val captureLevel = PcmSignalLevel(pcm.size / 2).add(pcm)!!
            // The head and tail windows are sampleRate / 2 bytes, which is a quarter second of
            // 16-bit audio, but never more than the whole capture.
            val edgeFrames = minOf(sampleRate / 2, pcm.size)
            val head = PcmSignalLevel(edgeFrames / 2).add(pcm.copyOfRange(0, edgeFrames))!!
            val tail = PcmSignalLevel(edgeFrames / 2)
                .add(pcm.copyOfRange(pcm.size - edgeFrames, pcm.size))!!
            Log.i(
                "RUZH_FINAL",
                "capture_complete bytes=${pcm.size} duration_ms=${pcm.size * 1000 / (sampleRate * 2)} rms=${captureLevel.rms} peak=${captureLevel.peak} clipped=${captureLevel.clipped} head_rms=${head.rms} tail_rms=${tail.rms}",
            )
            return wav(pcm, sampleRate)
        } finally {
            // The recorder is released and the references cleared on every path, including failed
            // checks.
            audio?.release()
            worker = null
            recorder = null
        }
    }

    /**
     * Discards the capture without any checks; an interrupted join is ignored so that release
     * still runs.
     */
    fun cancel() {
        running = false
        try {
            recorder?.stop()
        } catch (_: Exception) {
        }
        try {
            worker?.join(1_500)
        } catch (_: InterruptedException) {
        }
        recorder?.release()
        recorder = null
        worker = null
    }

    /**
     * Builds the standard 44-byte little-endian PCM header: the RIFF size is 36 plus the data
     * size, then mono, the sample rate, a byte rate of rate * 2, a block align of 2 and 16 bits.
     * For example, 32000 bytes of data give a RIFF size of 32036.
     */
    private fun wav(pcm: ByteArray, sampleRate: Int): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(36 + pcm.size)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)
            putShort(1)
            putShort(1)
            putInt(sampleRate)
            putInt(sampleRate * 2)
            putShort(2)
            putShort(16)
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(pcm.size)
        }.array()
        return header + pcm
    }
}
