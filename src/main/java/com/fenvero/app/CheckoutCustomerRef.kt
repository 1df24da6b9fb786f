package com.fenvero.app

/**
 * Suspending callback; callers must invoke it from a coroutine and get checkoutCustomer's string
 * result back.
 */
internal class CheckoutCustomerRef(private val vm: TranslatorViewModel) : suspend (Long, String) -> String {
    override suspend fun invoke(units: Long, email: String): String {
        return vm.checkoutCustomer(units, email)
    }
}
