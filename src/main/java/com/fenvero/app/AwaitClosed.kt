/*
 * Suspends until waitFor completes, returning true, or rethrows its failure.
 */
package com.fenvero.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.awaitClosed(waitFor: CompletableDeferred<Unit>): Boolean {
    waitFor.await()
    return true
}
