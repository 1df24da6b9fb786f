/*
 * Spaces retry attempts by exponential backoff after failures; reset removes the wait.
 */
package com.fenvero.app

class PreparationRetry {
    private var failures = 0
    private var nextAttemptAt = 0L

    fun canAttempt(now: Long): Boolean = now >= nextAttemptAt

    fun failed(now: Long) {
        // Delays run 1, 2, 4, 8, 16 s, then 30 s from the sixth failure on.
        val delay = minOf(30_000L, 1_000L shl minOf(failures, 5))
        failures = minOf(failures + 1, 6)
        nextAttemptAt = now + delay
    }

    fun reset() {
        failures = 0
        nextAttemptAt = 0L
    }
}
