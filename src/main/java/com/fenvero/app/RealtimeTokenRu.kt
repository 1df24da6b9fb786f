/*
 * Fetches a realtime token for "ru", returning any exception as failed Result.
 */
package com.fenvero.app

internal class RealtimeTokenRu(private val api: TranslationApi) {
    suspend operator fun invoke(): Result<String> = runCatching {
        api.realtimeToken("ru")
    }
}
