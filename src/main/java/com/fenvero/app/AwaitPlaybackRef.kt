package com.fenvero.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.awaitPlaybackRef(session: Ref.ObjectRef<ModernInterpreter>) {
    // Reads session.element on every poll, so a swapped interpreter is followed.
    while (!session.element.playbackCompleted) {
        ensureActive()
        delay(25)
    }
}
