/*
 * Checks three account rules without launching the app: how micro-unit amounts are shown with a
 * comma decimal, how CustomerBillingStore merges, orders and separates billing entries, and how
 * UserFacingErrors.sanitize rewrites service messages. The billing test drives the store through
 * save, receipt and attach, then reads the entries back. It writes the account e-mail to the
 * ruzh_customer preferences before it creates each store, and switching that e-mail yields an
 * empty history.
 */
package com.fenvero.app

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun unitsAreShownFromMicroUnitsInRussianStyle() {
        // One million micro-units make one unit, so 1_500_000 shows as 1,5, with the trailing
        // zeros dropped.
        assertEquals("1,5", formatCustomerUnits(1_500_000))
        // The smallest amount keeps six decimal places rather than rounding to zero.
        assertEquals("0,000001", formatCustomerUnits(1))
        assertEquals("0", formatCustomerUnits(0))
    }

    @Test
    fun billingEntriesMergeByIdSortNewestFirstAndKeepTheirFilesPerAccount() {
        // The store reads the account e-mail from these preferences, and commit writes it
        // synchronously, before the store is built.
        context.getSharedPreferences("ruzh_customer", Context.MODE_PRIVATE).edit().putString("email", "a@example.com").commit()
        val store = CustomerBillingStore(context)
        store.save(JSONObject().put("id", "old").put("createdAt", 1L).put("kind", "voice"))
        store.save(JSONObject().put("id", "new").put("createdAt", 2L).put("source", "Привет"))
        // A second save with the id old merges into the first entry: kind voice from the earlier
        // save survives, and chargedMicroUnits 7 is added.
        store.save(JSONObject().put("id", "old").put("chargedMicroUnits", 7))
        // receipt reads the billing object nested in the response; the block's source and
        // translated texts become the entry's source and translation, as the check on entries[0]
        // shows.
        store.receipt(JSONObject().put("billing", JSONObject().put("id", "photo").put("createdAt", 3L).put("kind", "photo"))
            .put("blocks", JSONArray().put(JSONObject().put("source", "Привет").put("translated", "你好"))), JSONObject())
        val original = File(context.cacheDir, "a.png").apply { writeText("o") }
        val translated = File(context.cacheDir, "b.png").apply { writeText("t") }
        // attach links both files to the entry with id photo, whose translatedFile then points at
        // a file holding the translated content.
        store.attach(listOf("photo"), original, translated, "image/png")
        val entries = store.entries()
        // Entries come back by createdAt, newest first: photo 3, new 2, old 1.
        assertEquals(listOf("photo", "new", "old"), entries.map { it.getString("id") })
        assertEquals("voice" to 7L, entries[2].getString("kind") to entries[2].getLong("chargedMicroUnits"))
        assertEquals("Привет" to "你好", entries[0].getString("source") to entries[0].getString("translation"))
        assertEquals("t", File(entries[0].getString("translatedFile")).readText())
        // Another account sees its own history only.
        context.getSharedPreferences("ruzh_customer", Context.MODE_PRIVATE).edit().putString("email", "b@example.com").commit()
        assertTrue(CustomerBillingStore(context).entries().isEmpty())
    }

    @Test
    fun serviceMessagesAreShownWithoutAddressesAndNetworkFailuresGetOneHint() {
        // A message already fit for the user passes through unchanged.
        assertEquals("Неверный e-mail или пароль", UserFacingErrors.sanitize("Неверный e-mail или пароль"))
        // A connection failure that names a host and port is replaced by one network hint, so no
        // address reaches the screen.
        assertEquals("Не удалось связаться с сервисом перевода. Проверьте интернет и повторите попытку.",
            UserFacingErrors.sanitize("Failed to connect to /127.0.0.1:8080"))
        // A blank message falls back to the second argument.
        assertEquals("Код не активирован", UserFacingErrors.sanitize(" ", "Код не активирован"))
        // A provider name inside a message is replaced by the generic wording for the translation
        // service.
        assertEquals("Ключ сервис перевода отклонён", UserFacingErrors.sanitize("Ключ OpenAI отклонён"))
    }
}
