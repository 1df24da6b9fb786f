/*
 * Exposes vm.logoutCustomer() as a () -> Unit callback holding its view model.
 */
package com.fenvero.app

internal class LogoutCustomerRef(private val vm: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        vm.logoutCustomer()
    }
}
