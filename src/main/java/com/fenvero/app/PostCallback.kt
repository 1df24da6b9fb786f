/*
 * Bridges an OkHttp callback to a suspended coroutine. A network failure resumes it with the
 * IOException. A response is parsed as JSON and checked for success, then recorded through
 * CustomerBillingStore with the request payload and returned.
 */
package com.fenvero.app

import java.io.IOException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class PostCallback(
    private val continuation: CancellableContinuation<JSONObject>,
    private val api: TranslationApi,
    private val payload: JSONObject
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // Any exception below, including one from the billing store, is captured so the
        // continuation resumes with failure instead of the callback thread throwing.
        val result = runCatching {
            response.use {
                val text = it.body?.string() ?: throw IOException("Сервер не ответил")
                val data = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    throw IOException("Неверный ответ сервера")
                }
                // The body is parsed before the status check, so an error reply's JSON "error"
                // text becomes the message.
                if (!it.isSuccessful) {
                    throw IOException(data.optString("error", "Ошибка сервера (${it.code})"))
                }
                CustomerBillingStore(api.context).receipt(data, payload)
                data
            }
        }
        if (continuation.isActive) continuation.resumeWith(result)
    }
}
