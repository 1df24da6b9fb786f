package com.fenvero.app

/**
 * Passes the Boolean argument straight to setOfflineOnly on the held view model.
 */
internal class SetOfflineOnlyRef(private val receiver: TranslatorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setOfflineOnly(enabled)
    }
}
