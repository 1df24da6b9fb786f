/*
 * Prepares text and audio for speech playback: chunks splits long text into pieces no longer than
 * limit, completeOpus tells whether bytes form one whole Ogg Opus stream, and wav puts a WAV
 * header in front of raw 16-bit mono PCM. The functions share no state and can be called in any
 * order.
 */
package com.fenvero.app

import java.nio.ByteBuffer
import java.nio.ByteOrder

object FinalSpeechAudio {
    /**
     * A piece normally ends at limit characters but moves back to just after the last break
     * character in the window's second half; with limit 1600 and a '.' at index 1500 of 2000
     * characters, the pieces are 0..1500 and 1501..1999. Empty text gives an empty list.
     */
    fun chunks(text: String, limit: Int = 1_600): List<String> {
        require(limit >= 32)
        val result = ArrayList<String>()
        var start = 0
        while (start < text.length) {
            var end = minOf(start + limit, text.length)
            if (end < text.length) {
                // Prefer to break after punctuation or whitespace in the second half of the chunk.
                (end - 1 downTo start + limit / 2)
                    .firstOrNull { text[it] in ".!?。！？;； \n" }
                    ?.let { end = it + 1 }
            }
            // Never split a surrogate pair.
            if (end < text.length && text[end - 1].isHighSurrogate()) end--
            result += text.substring(start, end)
            start = end
        }
        return result
    }

    fun completeOpus(bytes: ByteArray): Boolean {
        var offset = 0
        var first = true
        var endOfStream = false
        while (offset < bytes.size) {
            // An Ogg page header is 27 bytes, starting with "OggS" and version byte 0; byte 26
            // gives the segment count, and that many lacing bytes follow whose sum is the payload
            // length.
            if (offset + 27 > bytes.size || String(bytes, offset, 4, Charsets.US_ASCII) != "OggS" ||
                bytes[offset + 4].toInt() != 0
            ) {
                return false
            }
            val segments = bytes[offset + 26].toInt() and 0xff
            if (offset + 27 + segments > bytes.size) return false
            val payloadSize = (0 until segments).sumOf { bytes[offset + 27 + it].toInt() and 0xff }
            val payloadOffset = offset + 27 + segments
            if (payloadOffset + payloadSize > bytes.size) return false
            if (first &&
                (payloadSize < 8 ||
                    String(bytes, payloadOffset, 8, Charsets.US_ASCII) != "OpusHead")
            ) {
                return false
            }
            first = false
            // Header-type bit 0x04 is the end-of-stream flag, and only the last page's flag
            // reaches the result.
            endOfStream = bytes[offset + 5].toInt() and 4 != 0
            offset = payloadOffset + payloadSize
        }
        return !first && offset == bytes.size && endOfStream
    }

    fun wav(pcm: ByteArray): ByteArray {
        require(pcm.isNotEmpty() && pcm.size % 2 == 0)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        header.putInt(36 + pcm.size)
        header.put("WAVEfmt ".toByteArray())
        header.putInt(16)
        header.putShort(1)
        header.putShort(1)
        // The sample rate is 24 000 Hz and the byte rate is 48 000, which is 24 000 samples times
        // 2 bytes for one 16-bit channel, so 4800 PCM bytes play for 0.1 s.
        header.putInt(24_000)
        header.putInt(48_000)
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray())
        header.putInt(pcm.size)
        return header.array() + pcm
    }
}
