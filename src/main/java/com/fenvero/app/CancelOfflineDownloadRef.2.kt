package com.fenvero.app

/**
 * OfflineCancelButton remembers one instance of this per vm, so it survives recompositions.
 */
internal class CancelOfflineDownloadRef(
    private val vm: TranslatorViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.cancelOfflineDownload()
    }
}
