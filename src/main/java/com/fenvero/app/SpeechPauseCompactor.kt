/*
 * Each append returns the frames to keep and carries the silent-run length and leftover bytes into
 * the next call, so one instance serves one stream; removedBytes totals what was dropped.
 */
package com.fenvero.app

import java.io.ByteArrayOutputStream

/**
 * Shortens long pauses in PCM16 mono speech as it streams: within one run of silent 20 ms frames
 * the first 400 ms are kept and the rest dropped. An incomplete frame is held until the next chunk
 * or finish().
 */
class SpeechPauseCompactor {
    private val held = ByteArrayOutputStream()
    private var silentBytes = 0L
    var removedBytes = 0L
        private set

    fun append(pcm: ByteArray, sampleRate: Int): ByteArray {
        held.write(pcm)
        val data = held.toByteArray()
        // Bytes per 20 ms frame: at 16 000 Hz, 16 000 / 50 × 2 = 640.
        val frameBytes = sampleRate / 50 * 2
        val whole = data.size - data.size % frameBytes
        val level = PcmSignalLevel(frameBytes / 2)
        val out = ByteArrayOutputStream()
        for (offset in 0 until whole step frameBytes) {
            val silent = level.add(data.copyOfRange(offset, offset + frameBytes))!!.rms < SILENCE_RMS
            silentBytes = if (silent) silentBytes + frameBytes else 0L
            // At 16 000 Hz the limit is 16 000 × 2 × 400 / 1000 = 12 800 bytes, so the first 20
            // silent frames stay, the 21st onward are dropped, and any loud frame restarts the
            // count.
            if (silent && silentBytes > sampleRate * 2L * MAX_PAUSE_MS / 1000) {
                removedBytes += frameBytes
            } else {
                out.write(data, offset, frameBytes)
            }
        }
        held.reset()
        held.write(data, whole, data.size - whole)
        return out.toByteArray()
    }

    /** The held incomplete frame, as is. */
    fun finish(): ByteArray = held.toByteArray().also { held.reset() }

    private companion object {
        const val SILENCE_RMS = 300
        const val MAX_PAUSE_MS = 400L
    }
}
