package com.fenvero.app

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client of the account service on the gateway's address. The sign-in token becomes the bearer
 * token TranslationApi sends; the e-mail is kept where CustomerBillingStore reads it.
 */
class CustomerAccount(private val context: Context, private val settings: SecureSettings) {
    private val prefs = context.getSharedPreferences("ruzh_customer", Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Signed in while a token and an e-mail are stored; the balance comes with the next refresh. */
    fun savedState(): CustomerState {
        val email = prefs.getString("email", "").orEmpty()
        return CustomerState(signedIn = settings.hasToken && email.isNotBlank(), email = email)
    }

    suspend fun login(email: String, password: String, invitation: String, register: Boolean, accepted: Boolean): CustomerState {
        val answer = request(
            if (register) "/api/account/register" else "/api/account/login",
            JSONObject().put("email", email.trim()).put("password", password)
                .put("invitation", invitation).put("accepted", accepted),
            authorized = false,
        )
        val token = answer.optString("token")
        if (token.isBlank()) throw CustomerAccountError(502, "Сервер не выдал ключ входа")
        settings.save(settings.url, token)
        val state = state(answer.getJSONObject("account"))
        prefs.edit().putString("email", state.email).apply()
        return state
    }

    suspend fun refresh(): CustomerState = state(request("/api/account", null))

    suspend fun redeem(code: String): CustomerState =
        state(request("/api/account/redeem", JSONObject().put("code", code)))

    /** Returns the address of the payment page. */
    suspend fun checkout(units: Long, email: String?): String =
        request("/api/account/checkout", JSONObject().put("units", units).put("email", email ?: JSONObject.NULL))
            .getString("url")

    /**
     * The service's charges joined with what this device keeps of each (texts and files), newest
     * first, in the keys the billing page reads.
     */
    suspend fun billing(): List<JSONObject> {
        val charges = request("/api/account/billing", null).getJSONArray("entries")
        val local = CustomerBillingStore(context).entries().associateBy { it.optString("id") }
        val remote = (0 until charges.length()).map { charges.getJSONObject(it) }
        val ids = (remote.map { it.getString("id") } + local.keys).distinct()
        return ids.map { id ->
            val charge = remote.firstOrNull { it.getString("id") == id }
            val kept = local[id]
            val kind = charge?.optString("kind") ?: kept?.optString("kind").orEmpty()
            JSONObject().put("id", id)
                .put("createdAt", charge?.optLong("createdAt") ?: kept?.optLong("createdAt") ?: 0L)
                .put("title", TITLES[kind] ?: "Перевод")
                .put("charged", charge?.optLong("chargedMicroUnits") ?: kept?.optLong("chargedMicroUnits") ?: 0L)
                .put("prompt", kept?.optString("source").orEmpty())
                .apply {
                    kept?.optString("translation")?.takeIf { it.isNotBlank() }?.let { put("type", "chat").put("text", it) }
                    kept?.optString("translatedFile")?.takeIf { it.isNotBlank() }?.let {
                        put("filePath", it).put("mimeType", kept.optString("mimeType", "application/octet-stream"))
                    }
                }
        }.sortedByDescending { it.optLong("createdAt") }
    }

    /** The local sign-in is cleared even when the request fails. */
    suspend fun logout() {
        try {
            request("/api/account/logout", JSONObject())
        } finally {
            settings.clearToken()
            prefs.edit().remove("email").apply()
        }
    }

    /** A token that belongs to no customer (a service access key) is not a signed-in customer. */
    private fun state(account: JSONObject) = CustomerState(
        signedIn = account.optString("email").isNotBlank(),
        email = account.optString("email"),
        balanceMicroUnits = account.optLong("balanceMicroUnits"),
        balanceUnits = account.optLong("balanceMicroUnits") / 1_000_000,
        spentMicroUnits = account.optLong("spentMicroUnits"),
        spentUnits = account.optLong("spentMicroUnits") / 1_000_000,
        purchasedUnits = account.optLong("purchasedUnits"),
        trialClaimed = account.optBoolean("trialClaimed"),
        emailPending = account.optBoolean("emailPending"),
    )

    /** GET without a body, POST with one; a non-2xx answer throws its status and message. */
    private suspend fun request(path: String, body: JSONObject?, authorized: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            if (!settings.configured) throw IOException("Укажите сервер перевода в настройках")
            val builder = Request.Builder().url(settings.url + path).header("Cache-Control", "no-store")
            if (authorized) builder.header("Authorization", "Bearer ${settings.token()}")
            if (body != null) builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            client.newCall(builder.build()).execute().use { response ->
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }
                    .getOrElse { throw CustomerAccountError(response.code, "Сервер прислал неверный ответ") }
                if (!response.isSuccessful) {
                    throw CustomerAccountError(response.code, json.optString("error").ifBlank { "Ошибка сервера ${response.code}" })
                }
                json
            }
        }

    private companion object {
        val TITLES = mapOf("voice" to "Голосовой перевод", "text" to "Перевод текста", "photo" to "Перевод фото", "document" to "Перевод документа", "media" to "Перевод файла")
    }
}
