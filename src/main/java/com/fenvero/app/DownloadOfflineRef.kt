package com.fenvero.app

/**
 * Function object that calls downloadOffline on the view model it holds.
 */
internal class DownloadOfflineRef(private val receiver: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        receiver.downloadOffline()
    }
}
