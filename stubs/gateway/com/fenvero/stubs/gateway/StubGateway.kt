/*
 * Stand-in for the app's backend: its gateway (translation, voice, photo, document and file
 * endpoints under /api), its account and billing service (/api/account…) and the realtime speech
 * service (the WebSocket that LiveTranslator's realtime address points at). It runs in-process on
 * 127.0.0.1 at a free port on OkHttp's MockWebServer and computes every answer from the request:
 * translation from the glossary (Glossary.kt), speech from espeak-ng and recognition by comparison
 * with it (Speech.kt), text in images from Debian's tesseract (Ocr.kt).
 *
 * Where the app's client accepts only fixed names, this answers what it demands: the engine name
 * "openai" (the app labels any other engine as translated without internet), the field "openai"
 * in /api/diagnostics, and the model "gpt-realtime-2.1-mini" in ruzh.ready. No such service runs
 * here: these are the names the client checks, nothing more.
 *
 * Billing answers unpaid: an account starts with no units. Units and redeem codes exist only when
 * a test's own call creates them (grantUnits, createRedeemCode); a checkout returns a payment page
 * that never confirms. Requests made with the plain access token belong to no account and are not
 * billed; requests of a signed-in account are billed and refused once its units run out.
 */
package com.fenvero.stubs.gateway

import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubGateway(val accessToken: String = "local-" + UUID.randomUUID()) : Closeable {
    internal class Account(val email: String, val password: String) {
        var balanceMicro = 0L
        var spentMicro = 0L
        var purchasedUnits = 0L
        val ledger = CopyOnWriteArrayList<JSONObject>()

        fun credit(units: Long) {
            balanceMicro += units * MICRO
            purchasedUnits += units
        }

        fun json(): JSONObject = JSONObject().put("email", email).put("balanceMicroUnits", balanceMicro)
            .put("spentMicroUnits", spentMicro).put("purchasedUnits", purchasedUnits)
    }

    /** What a request asked of the gateway, for tests to look at. */
    class Received(val method: String, val path: String, val body: JSONObject?)

    private val server = MockWebServer()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val redeemCodes = ConcurrentHashMap<String, Long>()
    internal val realtimeKeys = ConcurrentHashMap<String, Pair<String, String?>>()
    val received = CopyOnWriteArrayList<Received>()

    val url: String get() = "http://127.0.0.1:${server.port}"
    val realtimeUrl: String get() = "ws://127.0.0.1:${server.port}/v1/realtime"

    fun start(): StubGateway {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                route(request)
            } catch (e: Exception) {
                answer(500, JSONObject().put("error", "Ошибка сервера: ${e.message}"))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Sockets the app keeps open for its next turn do not hold the shutdown up. */
    override fun close() {
        runCatching { server.shutdown() }
    }

    /** A test's own grant of units to an account; nothing in the app can do this. */
    fun grantUnits(email: String, units: Long) {
        checkNotNull(accounts[email.lowercase()]) { "no account $email" }.credit(units)
    }

    /** A test's own call: every sign-in session ends, as when the service revokes them. */
    fun expireSessions() = sessions.clear()

    /** A test's own redeem code worth [units]; usable once. */
    fun createRedeemCode(units: Long): String = ("CODE-" + UUID.randomUUID().toString().take(8).uppercase())
        .also { redeemCodes[it] = units }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        if (path == "/v1/realtime") return Sockets.realtime(this, request)
        if (path == "/api/interpret-stream") return Sockets.interpret(this, request)
        val bytes = request.body.readByteArray()
        val body = if (request.getHeader("Content-Type")?.startsWith("application/json") == true) JSONObject(String(bytes)) else null
        received += Received(request.method.orEmpty(), path, body)
        if (path.startsWith("/pay/")) {
            return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><h1>Оплата</h1><p>Ожидаем подтверждения оплаты.</p></body></html>")
        }
        if (path == "/api/health") return answer(200, JSONObject().put("ok", true))
        if (path.startsWith("/api/account")) return account(path, request, body)
        val caller = caller(request)
        if (path == "/api/diagnostics") {
            if (caller == null) return answer(200, JSONObject().put("openai", "invalid_key"))
            val started = System.currentTimeMillis()
            val engines = listOf("espeak-ng", "tesseract", "sox").all { Engines.available(it) }
            return answer(200, JSONObject().put("openai", if (engines) "reachable" else "unconfigured")
                .put("latencyMs", System.currentTimeMillis() - started))
        }
        if (caller == null) return answer(401, JSONObject().put("error", "Доступ к сервису не подтверждён"))
        val account = caller.second
        return when (path) {
            "/api/translate", "/api/translate-final" -> {
                val text = body!!.getString("text")
                billed(account, "text", text.length) { translation(text) ?: unsupported() }
            }
            "/api/voice" -> {
                val (pcm, rate) = Speech.pcmOfWav(Base64.getDecoder().decode(body!!.getString("wavBase64")))
                billed(account, "voice", pcm.size / (rate / 5)) { speech(pcm, rate) }
            }
            "/api/realtime-token" -> {
                val target = body!!.getString("targetLanguage")
                if (account != null && account.balanceMicro <= 0) return unpaid()
                val key = "rt-" + UUID.randomUUID()
                realtimeKeys[key] = target to account?.email
                answer(200, JSONObject().put("value", key))
            }
            "/api/media" -> billed(account, "media", bytes.size / 1024) { media(request, bytes) }
            "/api/photo-layout" -> {
                val image = Base64.getDecoder().decode(body!!.getString("imageBase64"))
                billed(account, "photo", image.size / 1024) { photoLayout(image, body) }
            }
            "/api/document-blocks" -> {
                val blocks = body!!.getJSONArray("blocks")
                val characters = (0 until blocks.length()).sumOf { blocks.getJSONObject(it).getString("text").length }
                billed(account, "document", characters) { documentBlocks(blocks, body.optString("sourceLanguage").takeIf { it == "ru" || it == "zh" }) }
            }
            else -> answer(404, JSONObject().put("error", "Нет такого адреса: $path"))
        }
    }

    /** The bearer's (token, account or null for the access token), or null when it is unknown. */
    internal fun caller(request: RecordedRequest): Pair<String, Account?>? {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        if (token.isEmpty()) return null
        if (token == accessToken) return token to null
        return sessions[token]?.let { token to accounts[it] }
    }

    internal fun account(email: String?): Account? = email?.let { accounts[it] }

    /**
     * Runs [work] and, for a signed-in account, charges [amount] thousandths of a unit (at least
     * one): refused when the balance cannot pay, else recorded in its ledger and in the answer.
     */
    private fun billed(account: Account?, kind: String, amount: Int, work: () -> JSONObject): MockResponse {
        val charge = maxOf(1, amount) * 1_000L
        if (account != null && account.balanceMicro < charge) return unpaid()
        val result = try {
            work()
        } catch (refusal: Refusal) {
            return answer(refusal.status, JSONObject().put("error", refusal.message))
        }
        if (account != null) result.put("billing", charge(account, kind, charge))
        return answer(200, result)
    }

    internal fun charge(account: Account, kind: String, micro: Long, id: String = "b-" + UUID.randomUUID()): JSONObject {
        account.balanceMicro -= micro
        account.spentMicro += micro
        val entry = JSONObject().put("id", id).put("createdAt", System.currentTimeMillis())
            .put("kind", kind).put("chargedMicroUnits", micro)
        account.ledger += entry
        return JSONObject(entry.toString())
    }

    internal class Refusal(val status: Int, message: String) : Exception(message)

    private fun unsupported(): Nothing = throw Refusal(422, "Поддерживаются только русский и китайский языки")

    private fun unpaid() = answer(402, JSONObject().put("error", "Юниты закончились. Пополните баланс в профиле"))

    /** The app's TranslationResult for [text], or null when it is neither Russian nor Chinese. */
    internal fun translation(text: String, speech: Boolean = false): JSONObject? {
        val from = Glossary.detect(text) ?: return null
        val translated = Glossary.translate(text, from)
        return JSONObject().put("sourceText", text.trim()).put("translatedText", translated)
            .put("sourceLanguage", from).put("targetLanguage", if (from == "ru") "zh" else "ru")
            .put("engine", "openai").put("time", System.currentTimeMillis())
            .put("speechText", if (speech) translated else JSONObject.NULL)
    }

    private fun speech(pcm: ByteArray, rate: Int): JSONObject {
        val (text, _) = Speech.recognize(pcm, rate) ?: unsupported()
        return translation(text, speech = true) ?: unsupported()
    }

    private fun media(request: RecordedRequest, bytes: ByteArray): JSONObject {
        if (bytes.size > 30 * 1024 * 1024) throw Refusal(413, "Максимальный размер файла — 30 МБ")
        val name = request.getHeader("X-Upload-Filename-B64")?.let { String(Base64.getUrlDecoder().decode(it)) } ?: "file"
        return when {
            bytes.size > 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE" ->
                Speech.pcmOfWav(bytes).let { (pcm, rate) -> speech(pcm, rate) }
            Ocr.isImage(bytes) -> translation(Ocr.lines(bytes).joinToString("\n") { it.text }) ?: unsupported()
            else -> {
                val text = runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString() }
                    .getOrElse { throw Refusal(415, "Файл «$name» не распознан: нужен текст, изображение или WAV") }
                translation(text) ?: unsupported()
            }
        }
    }

    private fun photoLayout(image: ByteArray, body: JSONObject): JSONObject {
        val (width, height) = Ocr.size(image)
        val lines = Ocr.lines(image).filter { Glossary.detect(it.text) != null }
        val language = Glossary.detect(lines.joinToString(" ") { it.text })
        if (lines.isEmpty() && !body.optBoolean("allowBlank")) throw Refusal(422, "На изображении не найден русский или китайский текст")
        val blocks = JSONArray()
        for (line in lines) {
            val from = Glossary.detect(line.text) ?: continue
            blocks.put(JSONObject().put("source", line.text).put("translated", Glossary.translate(line.text, from))
                .put("x", line.left * 1000.0 / width).put("y", line.top * 1000.0 / height)
                .put("width", (line.right - line.left) * 1000.0 / width).put("height", (line.bottom - line.top) * 1000.0 / height))
        }
        return JSONObject().put("blocks", blocks).put("sourceLanguage", language ?: JSONObject.NULL)
    }

    private fun documentBlocks(blocks: JSONArray, given: String?): JSONObject {
        val texts = (0 until blocks.length()).map { blocks.getJSONObject(it) }
        val language = given ?: Glossary.detect(texts.joinToString(" ") { it.getString("text") }) ?: unsupported()
        val out = JSONArray()
        texts.forEach { block ->
            val text = block.getString("text")
            val from = Glossary.detect(text) ?: language
            out.put(JSONObject().put("id", block.getString("id")).put("text", Glossary.translate(text, from)))
        }
        return JSONObject().put("sourceLanguage", language).put("blocks", out)
    }

    private fun account(path: String, request: RecordedRequest, body: JSONObject?): MockResponse {
        val session = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val signedIn = session?.let { sessions[it] }?.let { accounts[it] }
        return when (path) {
            "/api/account/register", "/api/account/login" -> {
                val email = body!!.getString("email").trim().lowercase()
                val password = body.getString("password")
                val register = path.endsWith("register")
                val account = if (register) {
                    if (!email.contains('@')) return answer(400, JSONObject().put("error", "Укажите e-mail"))
                    if (password.length < 6) return answer(400, JSONObject().put("error", "Пароль — не короче 6 символов"))
                    if (!body.optBoolean("accepted")) return answer(400, JSONObject().put("error", "Примите условия сервиса"))
                    if (accounts.containsKey(email)) return answer(409, JSONObject().put("error", "Этот e-mail уже зарегистрирован"))
                    Account(email, password).also { accounts[email] = it }
                } else {
                    accounts[email]?.takeIf { it.password == password }
                        ?: return answer(401, JSONObject().put("error", "Неверный e-mail или пароль"))
                }
                val token = "s-" + UUID.randomUUID()
                sessions[token] = email
                answer(200, JSONObject().put("token", token).put("account", account.json()))
            }
            // The access key reaches the service but belongs to no customer.
            "/api/account" -> signedIn?.let { answer(200, it.json()) }
                ?: if (session == accessToken) answer(200, JSONObject().put("email", "").put("balanceMicroUnits", 0)) else expired()
            "/api/account/redeem" -> {
                val account = signedIn ?: return expired()
                val units = redeemCodes.remove(body!!.getString("code").trim())
                    ?: return answer(404, JSONObject().put("error", "Код не найден или уже использован"))
                account.credit(units)
                answer(200, account.json())
            }
            "/api/account/checkout" -> {
                signedIn ?: return expired()
                if (body!!.optLong("units") <= 0) return answer(400, JSONObject().put("error", "Укажите число юнитов"))
                answer(200, JSONObject().put("url", "$url/pay/${UUID.randomUUID()}"))
            }
            "/api/account/billing" -> {
                val account = signedIn ?: return expired()
                answer(200, JSONObject().put("entries", JSONArray(account.ledger.sortedByDescending { it.getLong("createdAt") })))
            }
            "/api/account/logout" -> {
                session?.let(sessions::remove)
                answer(200, JSONObject().put("ok", true))
            }
            else -> answer(404, JSONObject().put("error", "Нет такого адреса: $path"))
        }
    }

    private fun expired() = answer(401, JSONObject().put("error", "Сессия истекла. Войдите снова"))

    private fun answer(status: Int, json: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    internal companion object {
        const val MICRO = 1_000_000L
    }
}

/** Whether a command of Debian's engines is installed. */
internal object Engines {
    fun available(command: String): Boolean = System.getenv("PATH").orEmpty().split(':')
        .any { java.io.File(it, command).canExecute() }
}
