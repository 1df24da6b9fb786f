/*
 * Function object that, when invoked, asks the view model to download offline.
 */
package com.fenvero.app

internal class DownloadOfflineRef(private val vm: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        vm.downloadOffline()
    }
}
