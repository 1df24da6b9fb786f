package com.fenvero.app

import okhttp3.Call

/**
 * Cancels the call for any argument, including null.
 */
class PostCancelHandler(private val call: Call) : Function1<Throwable?, Unit> {
    override fun invoke(it: Throwable?) {
        call.cancel()
    }
}
