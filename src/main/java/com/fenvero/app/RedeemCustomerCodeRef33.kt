package com.fenvero.app

/**
 * Passes the entered code to vm.redeemCustomerCode as is, with no trimming or empty check here.
 */
internal class RedeemCustomerCodeRef33(private val vm: TranslatorViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        vm.redeemCustomerCode(p1)
    }
}
