/*
 * Callback that passes a chosen history entry to the view model's showHistory.
 */
package com.fenvero.app

internal class ShowHistoryRef(private val vm: TranslatorViewModel) : (TranslationResult) -> Unit {
    override fun invoke(entry: TranslationResult) {
        vm.showHistory(entry)
    }
}
