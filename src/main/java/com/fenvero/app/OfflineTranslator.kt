/*
 * Offline translation with zero ready directions: download and translate always throw, and
 * deleting models or closing does nothing.
 */
package com.fenvero.app

class OfflineTranslator {
    suspend fun readyDirectionCount(): Int = 0

    suspend fun download(onDirectionReady: (Int) -> Unit) {
        throw IllegalStateException("Клиентский перевод работает через интернет")
    }

    suspend fun deleteModels() = Unit

    suspend fun translate(text: String): TranslationResult {
        throw IllegalStateException("Для перевода подключитесь к интернету")
    }

    fun close() = Unit
}
