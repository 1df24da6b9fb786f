/*
 * Cancellation handler that cancels the wrapped OkHttp call, whatever the cause.
 */
package com.fenvero.app

import okhttp3.Call

class PostCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
