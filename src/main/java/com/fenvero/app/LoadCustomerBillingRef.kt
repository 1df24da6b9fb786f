/*
 * Suspending function object that returns the view model's customer billing records as a list of
 * JSON objects.
 */
package com.fenvero.app

import org.json.JSONObject

internal class LoadCustomerBillingRef(private val vm: TranslatorViewModel) : suspend () -> List<JSONObject> {
    override suspend fun invoke(): List<JSONObject> {
        return vm.loadCustomerBilling()
    }
}
