/*
 * Fetches a realtime token for "zh", returning any exception as failed Result.
 */
package com.fenvero.app

internal class RealtimeTokenZh(private val api: TranslationApi) {
    suspend operator fun invoke(): Result<String> = runCatching {
        api.realtimeToken("zh")
    }
}
