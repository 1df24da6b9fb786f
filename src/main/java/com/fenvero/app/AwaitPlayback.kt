/*
 * Suspends until the session reports playback completed, checking every 25 ms.
 */
package com.fenvero.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.awaitPlayback(session: ModernInterpreter) {
    while (!session.playbackCompleted) {
        // Throws CancellationException once the scope is cancelled.
        ensureActive()
        delay(25)
    }
}
