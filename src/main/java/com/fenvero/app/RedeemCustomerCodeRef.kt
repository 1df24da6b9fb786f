/*
 * Wraps vm as a (String) -> Unit callback that forwards each entered code to redeemCustomerCode.
 */
package com.fenvero.app

/**
 * Passes the entered code to vm.redeemCustomerCode as is, with no trimming or empty check here.
 */
internal class RedeemCustomerCodeRef(private val vm: TranslatorViewModel) : (String) -> Unit {
    override fun invoke(code: String) {
        vm.redeemCustomerCode(code)
    }
}
