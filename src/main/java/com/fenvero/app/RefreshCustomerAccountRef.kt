/*
 * Lets the account refresh be handed to UI code as a plain () -> Unit callback.
 */
package com.fenvero.app

/**
 * No-argument callback; each invocation calls vm.refreshCustomerAccount exactly once.
 */
internal class RefreshCustomerAccountRef(private val vm: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        vm.refreshCustomerAccount()
    }
}
