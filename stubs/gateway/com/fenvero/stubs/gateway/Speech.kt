/*
 * Part of the stand-in gateway (see StubGateway.kt): speech audio and speech recognition.
 * Speech is synthesized by Debian's espeak-ng and resampled by sox to the PCM16 mono rate asked
 * for. No served package recognizes Russian or Chinese speech, so recognition is closed-vocabulary:
 * the incoming audio is compared (cepstral features, dynamic time warping) with espeak-ng
 * renderings of the glossary's entries, and the closest one is the transcript; speech that is
 * close to none of them is not recognized.
 */
package com.fenvero.stubs.gateway

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object Speech {
    /** A normalized warping distance above this means the speech matches no entry. */
    const val REJECT_DISTANCE = 1.0

    private class Template(val text: String, val language: String, val features: Array<DoubleArray>)

    private val templates by lazy {
        Glossary.entries.flatMap { (ru, zh) -> listOf(ru to "ru", zh to "zh") }.map { (text, language) ->
            Template(text, language, features(synthesize(text, language, 16_000), 16_000))
        }
    }

    /** PCM16 little-endian mono at [rate], spoken by espeak-ng in Russian or Mandarin. */
    fun synthesize(text: String, language: String, rate: Int): ByteArray =
        synthesizeWith(if (language == "zh") "cmn" else "ru", text, rate)

    /** PCM16 little-endian mono at [rate], spoken by espeak-ng's [voice]. */
    fun synthesizeWith(voice: String, text: String, rate: Int): ByteArray {
        val wav = File.createTempFile("espeak", ".wav")
        try {
            run("espeak-ng", "-v", voice, "-w", wav.path, text)
            return resample(wav, rate)
        } finally {
            wav.delete()
        }
    }

    /** The sound of an audio file as PCM16 little-endian mono at [rate], converted by sox. */
    fun resample(audio: File, rate: Int): ByteArray =
        run("sox", audio.path, "-r", rate.toString(), "-c", "1", "-b", "16", "-e", "signed", "-t", "raw", "-")

    private fun run(vararg command: String): ByteArray {
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.readBytes()
        check(process.waitFor() == 0) { "${command[0]} failed" }
        return out
    }

    /** The closest glossary entry as (text, language), or null when nothing is close enough. */
    fun recognize(pcm: ByteArray, rate: Int): Pair<String, String>? {
        val heard = features(pcm, rate)
        if (heard.size < 5) return null
        val best = templates.minByOrNull { distance(heard, it.features) } ?: return null
        return if (distance(heard, best.features) <= REJECT_DISTANCE) best.text to best.language else null
    }

    fun wav(pcm: ByteArray, rate: Int): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(pcm.size)
        return header.array() + pcm
    }

    /** The PCM and sample rate of a PCM16 mono WAV file. */
    fun pcmOfWav(bytes: ByteArray): Pair<ByteArray, Int> {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size >= 44 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "not a WAV file" }
        var offset = 12
        var rate = 0
        while (offset + 8 <= bytes.size) {
            val id = String(bytes, offset, 4)
            val size = buffer.getInt(offset + 4)
            if (id == "fmt ") rate = buffer.getInt(offset + 12)
            if (id == "data") return bytes.copyOfRange(offset + 8, min(bytes.size, offset + 8 + size)) to rate
            offset += 8 + size
        }
        error("WAV file without data")
    }

    private fun samples(pcm: ByteArray): DoubleArray {
        val buffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        return DoubleArray(pcm.size / 2) { buffer.getShort(it * 2) / 32768.0 }
    }

    /**
     * Twelve mel cepstra per 10 ms (25 ms windows), for the frames between the first and the last
     * one within 35 dB of the loudest; the mean is taken off each coefficient.
     */
    private fun features(pcm: ByteArray, rate: Int): Array<DoubleArray> {
        val signal = samples(pcm)
        val length = rate / 40
        val hop = rate / 100
        var size = 1
        while (size < length) size *= 2
        val filters = melFilters(size, rate)
        val frames = mutableListOf<DoubleArray>()
        val energies = mutableListOf<Double>()
        var start = 0
        while (start + length <= signal.size) {
            val re = DoubleArray(size)
            val im = DoubleArray(size)
            for (i in 0 until length) re[i] = signal[start + i] * (0.54 - 0.46 * cos(2 * PI * i / (length - 1)))
            fft(re, im)
            val power = DoubleArray(size / 2 + 1) { re[it] * re[it] + im[it] * im[it] }
            energies += 10 * log10(power.sum() + 1e-12)
            val logMel = DoubleArray(filters.size) { f -> ln(filters[f].indices.sumOf { filters[f][it] * power[it] } + 1e-10) }
            frames += DoubleArray(12) { k ->
                logMel.indices.sumOf { m -> logMel[m] * cos(PI * (k + 1) * (m + 0.5) / logMel.size) }
            }
            start += hop
        }
        if (frames.isEmpty()) return emptyArray()
        val loudest = energies.max()
        val first = energies.indexOfFirst { it > loudest - 35 }
        val last = energies.indexOfLast { it > loudest - 35 }
        val voiced = frames.subList(first, last + 1)
        val mean = DoubleArray(12) { k -> voiced.sumOf { it[k] } / voiced.size }
        return Array(voiced.size) { i -> DoubleArray(12) { k -> (voiced[i][k] - mean[k]) / 10 } }
    }

    private fun melFilters(size: Int, rate: Int): Array<DoubleArray> {
        fun mel(hz: Double) = 2595 * log10(1 + hz / 700)
        fun hz(mel: Double) = 700 * (10.0.pow(mel / 2595) - 1)
        val count = 26
        val top = mel(min(7600.0, rate / 2.0))
        val bottom = mel(80.0)
        val edges = DoubleArray(count + 2) { hz(bottom + (top - bottom) * it / (count + 1)) * size / rate }
        return Array(count) { f ->
            DoubleArray(size / 2 + 1) { bin ->
                val x = bin.toDouble()
                when {
                    x < edges[f] || x > edges[f + 2] -> 0.0
                    x <= edges[f + 1] -> (x - edges[f]) / max(1e-9, edges[f + 1] - edges[f])
                    else -> (edges[f + 2] - x) / max(1e-9, edges[f + 2] - edges[f + 1])
                }
            }
        }
    }

    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { re[i] = re[j].also { re[j] = re[i] }; im[i] = im[j].also { im[j] = im[i] } }
        }
        var length = 2
        while (length <= n) {
            val angle = -2 * PI / length
            for (i in 0 until n step length) {
                for (k in 0 until length / 2) {
                    val wr = cos(angle * k)
                    val wi = sin(angle * k)
                    val a = i + k
                    val b = a + length / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
            }
            length *= 2
        }
    }

    /** Dynamic time warping with Euclidean frame distances, divided by both lengths. */
    private fun distance(a: Array<DoubleArray>, b: Array<DoubleArray>): Double {
        if (a.isEmpty() || b.isEmpty()) return Double.MAX_VALUE
        var previous = DoubleArray(b.size + 1) { Double.MAX_VALUE }
        previous[0] = 0.0
        for (i in 1..a.size) {
            val current = DoubleArray(b.size + 1) { Double.MAX_VALUE }
            for (k in 1..b.size) {
                val cost = sqrt(a[i - 1].indices.sumOf { (a[i - 1][it] - b[k - 1][it]).pow(2) })
                current[k] = cost + minOf(previous[k], current[k - 1], previous[k - 1])
            }
            previous = current
        }
        return previous[b.size] / (a.size + b.size)
    }
}
