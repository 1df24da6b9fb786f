package com.fenvero.app

/**
 * Passes the chosen history result straight to showHistory on the held view model.
 */
internal class ShowHistoryRef(private val receiver: TranslatorViewModel) : (TranslationResult) -> Unit {
    override fun invoke(entry: TranslationResult) {
        receiver.showHistory(entry)
    }
}
