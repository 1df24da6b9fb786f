/*
 * Accumulates loudness over little-endian 16-bit PCM. Once at least windowSamples samples are in,
 * it returns the RMS, the peak and the count of clipped samples for that window and starts a new
 * one.
 */
package com.fenvero.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

class PcmSignalLevel(private val windowSamples: Int = 24_000) {
    data class Level(val samples: Int, val rms: Int, val peak: Int, val clipped: Int)

    private var squares = 0L
    private var samples = 0
    private var peak = 0
    private var clipped = 0

    fun add(pcm: ByteArray): Level? {
        require(pcm.size % 2 == 0)
        for (offset in 0 until pcm.size step 2) {
            // Little-endian signed 16-bit sample
            val sample = ((pcm[offset].toInt() and 255) or (pcm[offset + 1].toInt() shl 8))
                .toShort().toInt()
            val amplitude = abs(sample)
            // Summed as Long, because many squares near 2^30 overflow Int.
            squares += sample.toLong() * sample
            peak = max(peak, amplitude)
            if (amplitude >= 32760) clipped += 1
            samples += 1
        }
        // Checked once per chunk, so a window can hold more than windowSamples samples.
        if (samples < windowSamples) return null
        val level = Level(samples, sqrt(squares.toDouble() / samples).toInt(), peak, clipped)
        squares = 0; samples = 0; peak = 0; clipped = 0
        return level
    }
}
