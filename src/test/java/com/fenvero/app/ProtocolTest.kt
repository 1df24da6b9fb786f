/*
 * Tests ModernInterpreter and LiveTranslator against MockWebServer services that send malformed,
 * out-of-order or failing realtime events. serve starts a server for each turn, which returns a
 * token over HTTP and upgrades every other path to a WebSocket built by the given listener; it
 * then stores the server's URL and realtime address so the clients connect there. verifiedTurn
 * runs start, append and finish and returns the failure message, or null on success, so each
 * assertion compares the user-facing text for one kind of break.
 */
package com.fenvero.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.fenvero.stubs.gateway.Speech
import com.fenvero.stubs.host.Host
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's streaming clients against a service that breaks the protocol. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val servers = mutableListOf<MockWebServer>()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope that all turns in a test
     * share.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun close() = servers.forEach { runCatching { it.shutdown() } }

    /** A new service for each turn, answering tokens over HTTP and everything else on a socket. */
    private fun serve(socket: () -> WebSocketListener) {
        val server = MockWebServer().also(servers::add)
        server.dispatcher = object : Dispatcher() {
            // Every path except the token endpoint gets a WebSocket upgrade, so the realtime
            // address only has to point at this server.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/realtime-token" -> MockResponse().setBody("""{"value":"key"}""")
                else -> MockResponse().withWebSocketUpgrade(socket())
            }
        }
        server.start()
        // Dropping the trailing slash leaves exactly one slash in "$url/realtime".
        val url = server.url("").toString().trimEnd('/')
        SecureSettings(context).save(url, "token")
        // The realtime address goes straight into the preferences file SecureSettings uses, under
        // its own key.
        context.getSharedPreferences(SecureSettings.PREFERENCES, 0).edit().putString(SecureSettings.KEY_REALTIME_URL, "$url/realtime").commit()
    }

    private fun event(type: String) = JSONObject().put("type", type)

    /** One verified turn against a service whose answer to the commit is [answer]. */
    private fun verifiedTurn(model: String = "gpt-realtime-2.1-mini", answer: (WebSocket, Long) -> Unit): String? {
        serve {
            object : WebSocketListener() {
                /**
                 * Counts the decoded audio bytes the client appended, so an answer can report a
                 * byte count that matches or does not.
                 */
                var received = 0L
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The ready event names the model and a 24_000 rate; a model other than the
                    // default fails the turn.
                    webSocket.send(event("ruzh.ready").put("model", model).put("rate", 24_000).toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val message = JSONObject(text)
                    when (message.getString("type")) {
                        "input_audio_buffer.append" -> received += Base64.getDecoder().decode(message.getString("audio")).size
                        "input_audio_buffer.commit" -> answer(webSocket, received)
                    }
                }
            }
        }
        val session = ModernInterpreter(TranslationApi(context, SecureSettings(context)), scope)
        session.start()
        // Appends 9_600 zero bytes, which the commit handler receives as its count if all of them
        // arrive.
        session.append(ByteArray(9_600))
        // finish throws on a broken turn, and exceptionOrNull turns that into the message
        // compared; it gives null on success and the timeout's message if the turn hangs.
        return runCatching { runBlocking { withTimeout(20_000) { session.finish() } } }.exceptionOrNull()?.message
    }

    /**
     * Sends the given number of zero bytes as one binary frame.
     */
    private fun WebSocket.speech(bytes: Int) = send(ByteArray(bytes).toByteString())

    @Test
    fun aBrokenOrOutOfOrderVerifiedStreamFailsTheTurn() {
        val broken = "Поток перевода прервался. Повторите фразу"
        // A ready event naming another model fails the turn, even though the commit gets no
        // answer.
        assertEquals(broken, verifiedTurn(model = "another-model") { _, _ -> })
        // An input receipt reporting two bytes more than were sent fails the turn.
        assertEquals(broken, verifiedTurn { ws, bytes -> ws.send(event("ruzh.input_received").put("bytes", bytes + 2).toString()) })
        // A done event that follows 4_800 bytes of audio with no audio-done event before it fails
        // the turn.
        assertEquals(broken, verifiedTurn { ws, _ ->
            ws.speech(4_800)
            ws.send(event("ruzh.done").put("bytes", 4_800).put("source", "Привет").put("translation", "你好").put("model", "m").toString())
        })
        // Audio that arrives after an audio-done event claiming zero bytes fails the turn.
        assertEquals(broken, verifiedTurn { ws, _ ->
            ws.send(event("ruzh.audio.done").put("bytes", 0).toString())
            ws.speech(4_800)
        })
    }

    @Test
    fun serviceRefusalsCarryTheirOwnMessages() {
        // Error codes map to their own messages instead of the broken-stream text: units_exhausted
        // and unsupported_language here.
        assertEquals("Юниты закончились. Пополните баланс в профиле",
            verifiedTurn { ws, _ -> ws.send(event("error").put("error", JSONObject().put("code", "units_exhausted")).toString()) })
        assertEquals("Поддерживаются только русский и китайский языки",
            verifiedTurn { ws, _ -> ws.send(event("error").put("error", JSONObject().put("code", "unsupported_language")).toString()) })
    }

    @Test
    fun aRealtimeSessionThatFailsInsteadOfClosingIsNotCommitted() {
        Host.install(context)
        val pcm = Speech.synthesize("Привет", "ru", 24_000)
        // The WAV of a synthesized Привет at 24_000 Hz goes to Host.microphone for the session to
        // record.
        Host.microphone(File.createTempFile("speech", ".wav").apply { writeBytes(Speech.wav(pcm, 24_000)); deleteOnExit() })
        serve {
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(event("session.created").toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Only after the client asks to close does the service send both transcripts,
                    // and then an error instead of closing.
                    if (JSONObject(text).getString("type") == "session.close") {
                        webSocket.send(event("session.input_transcript.delta").put("delta", "Привет").toString())
                        webSocket.send(event("session.output_transcript.delta").put("delta", "你好").toString())
                        webSocket.send(event("error").toString())
                    }
                }
            }
        }
        val translator = LiveTranslator(context, TranslationApi(context, SecureSettings(context)), scope, false, onCaption = {})
        translator.begin(false)
        // Waits about as long as the PCM lasts, counting 48_000 bytes as one second, so 96_000
        // bytes waits 2_300 ms.
        Thread.sleep(pcm.size * 1000L / 48_000 + 300)
        // finish returns null: transcripts received before the error are not committed as a
        // result.
        assertNull(runBlocking { withTimeout(30_000) { translator.finish() } })
    }
}
