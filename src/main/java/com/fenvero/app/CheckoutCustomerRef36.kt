package com.fenvero.app

/**
 * Suspending callback; callers must invoke it from a coroutine and get checkoutCustomer's string
 * result back.
 */
internal class CheckoutCustomerRef36(private val vm: TranslatorViewModel) : suspend (Long, String) -> String {
    override suspend fun invoke(p1: Long, p2: String): String {
        return vm.checkoutCustomer(p1, p2)
    }
}
