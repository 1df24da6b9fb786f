/*
 * Collects microphone PCM bytes through a PcmFrameAssembler, queues the frames it returns, and
 * hands them out in order through drain. Calls append until finish, and drains at any point.
 * readyToCommit turns true only after finish, once every captured byte has been sent.
 */
package com.fenvero.app

import java.util.ArrayDeque

class LivePcmQueue(private val maximum: Int = 6 * 1024 * 1024) {
    private val assembler = PcmFrameAssembler(4800)
    private val pending = ArrayDeque<ByteArray>()
    var capturedBytes = 0L
        private set
    var sentBytes = 0L
        private set
    var ended = false
        private set

    fun append(bytes: ByteArray) {
        check(!ended)
        // The limit applies to all bytes captured so far, not to the bytes still queued.
        require(capturedBytes + bytes.size <= maximum) { "Запись слишком длинная" }
        capturedBytes += bytes.size
        assembler.append(bytes).forEach(pending::add)
    }

    fun finish() {
        check(!ended)
        ended = true
        assembler.finish()?.let(pending::add)
        check(assembler.incompleteSampleBytes == 0) { "Микрофон вернул неполный PCM-сэмпл" }
    }

    fun drain(send: (ByteArray) -> Boolean) {
        while (pending.isNotEmpty()) {
            val frame = requireNotNull(pending.peekFirst())
            // A failed send throws before the frame is removed, so the frame stays at the head of
            // the queue and sentBytes excludes it.
            check(send(frame)) { "Не удалось отправить звук" }
            pending.removeFirst()
            sentBytes += frame.size
        }
    }

    fun readyToCommit(): Boolean =
        ended && capturedBytes == sentBytes && capturedBytes >= 9_600L
}
