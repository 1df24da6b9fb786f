package com.fenvero.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.awaitPlaybackRef(session: () -> ModernInterpreter) {
    // Reads session() on every poll, so a swapped interpreter is followed.
    while (!session().playbackCompleted) {
        ensureActive()
        delay(25)
    }
}
