/*
 * start always throws IllegalStateException; the callbacks are never called, and stop and close do
 * nothing.
 */
package com.fenvero.app

import android.content.Context

class OnDeviceSpeech(
    context: Context,
    onPartial: (String) -> Unit,
    onFinal: (String) -> Unit,
    onError: (String) -> Unit,
) {
    fun start() {
        throw IllegalStateException("Для голосового перевода подключитесь к интернету")
    }

    fun stop() = Unit

    fun close() = Unit
}
