/*
 * Reads text lines from a bitmap on the device, returning an empty list on failure plus the
 * milliseconds since ocrStarted.
 */
package com.fenvero.app

import android.graphics.Bitmap
import android.os.SystemClock

internal suspend fun TranslationApi.localOcr(bitmap: Bitmap, ocrStarted: Long): Pair<List<ImageTextLine>, Long> {
    val localLines = try {
        LocalImageOcr(context).read(bitmap)
    } catch (e: Exception) {
        emptyList()
    }
    val localMs = SystemClock.elapsedRealtime() - ocrStarted
    return localLines to localMs
}
