/*
 * Turns the view model's clearHistory call into a reusable no-argument callback object.
 */
package com.fenvero.app

internal class ClearHistoryRef(private val vm: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        vm.clearHistory()
    }
}
