/*
 * Boolean callback that passes each value to the view model's offline-only setter.
 */
package com.fenvero.app

internal class SetOfflineOnlyRef(private val vm: TranslatorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vm.setOfflineOnly(enabled)
    }
}
