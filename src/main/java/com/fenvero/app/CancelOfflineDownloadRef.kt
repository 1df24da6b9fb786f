/*
 * Function object that, when invoked, cancels the view model's offline download.
 */
package com.fenvero.app

internal class CancelOfflineDownloadRef(private val vm: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        vm.cancelOfflineDownload()
    }
}
