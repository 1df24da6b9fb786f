/*
 * Cuts a stream of PCM16 bytes into fixed-size frames. append returns the frames it completes and
 * keeps the remainder; finish, allowed once, returns the even-length tail and ends the stream.
 */
package com.fenvero.app

class PcmFrameAssembler(private val frameSize: Int) {
    init {
        // An even size keeps every full frame on whole 16-bit samples.
        require(frameSize > 0 && frameSize % 2 == 0)
    }

    private val pending = ByteArray(frameSize)
    private var count = 0
    private var ended = false
    var totalBytes = 0L
        private set
    var incompleteSampleBytes = 0
        private set

    fun append(data: ByteArray, length: Int = data.size): List<ByteArray> {
        require(!ended) { "Recording already finalized" }
        require(length in 0..data.size) { "Invalid PCM16 byte count" }
        val complete = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < length) {
            // Takes only the room left in the frame: with size 4, count 3 and 5 new bytes, it
            // copies 1 and then 4, emitting two frames.
            val bytes = minOf(frameSize - count, length - offset)
            System.arraycopy(data, offset, pending, count, bytes)
            count += bytes
            offset += bytes
            totalBytes += bytes
            if (count == frameSize) {
                // Copied, since pending is reused for the next frame.
                complete += pending.copyOf()
                count = 0
            }
        }
        return complete
    }

    fun finish(): ByteArray? {
        require(!ended) { "Recording already finalized" }
        ended = true
        // Drop a trailing odd byte that does not form a whole 16-bit sample
        val alignedSize = count - count % 2
        incompleteSampleBytes = count - alignedSize
        val last = if (alignedSize == 0) null else pending.copyOf(alignedSize)
        count = 0
        return last
    }
}
