/*
 * Wraps vm.dismissError() in a () -> Unit object bound to one view model.
 */
package com.fenvero.app

internal class DismissErrorRef(
    private val vm: TranslatorViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.dismissError()
    }
}
