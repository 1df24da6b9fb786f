/*
 * Part of the stand-in gateway (see StubGateway.kt): its two speech sockets. The realtime one
 * speaks the session.* events LiveTranslator reads (one session per target language, opened with
 * a key from /api/realtime-token); the verified one, /api/interpret-stream, speaks the ruzh.*
 * events ModernInterpreter reads. Both recognize the speech when the client ends its input.
 */
package com.fenvero.stubs.gateway

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

internal object Sockets {
    private const val RATE = 24_000

    fun realtime(gateway: StubGateway, request: RecordedRequest): MockResponse {
        val key = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val (target, _) = key?.let { gateway.realtimeKeys[it] } ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(RealtimeSession(target))
    }

    fun interpret(gateway: StubGateway, request: RecordedRequest): MockResponse {
        val caller = gateway.caller(request) ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(InterpretSession(gateway, caller.second))
    }

    private fun event(type: String) = JSONObject().put("type", type)

    /** Translates into [target]; speech already in the target language gets its transcript only. */
    private class RealtimeSession(private val target: String) : WebSocketListener() {
        private val audio = ByteArrayOutputStream()
        private var closing = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(event("session.created").toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            when (message.optString("type")) {
                "session.update" -> webSocket.send(event("session.updated").toString())
                "session.input_audio_buffer.append" ->
                    synchronized(audio) { audio.write(Base64.getDecoder().decode(message.getString("audio"))) }
                "session.close" -> synchronized(audio) {
                    if (!closing) {
                        closing = true
                        val pcm = audio.toByteArray()
                        thread { finish(webSocket, pcm) }
                    }
                }
            }
        }

        private fun finish(webSocket: WebSocket, pcm: ByteArray) {
            Speech.recognize(pcm, RATE)?.let { (text, from) ->
                webSocket.send(event("session.input_transcript.delta").put("delta", text).toString())
                webSocket.send(event("session.input_transcript.done").put("transcript", text).toString())
                if (from != target) {
                    val translated = Glossary.translate(text, from)
                    webSocket.send(event("session.output_transcript.delta").put("delta", translated).toString())
                    Speech.synthesize(translated, target, RATE).asList().chunked(9_600).forEach { chunk ->
                        webSocket.send(event("session.output_audio.delta").put("sample_rate", RATE)
                            .put("delta", Base64.getEncoder().encodeToString(chunk.toByteArray())).toString())
                    }
                }
            }
            webSocket.send(event("session.closed").toString())
        }
    }

    /** One verified turn: audio until commit, then texts, speech, billing and done. */
    private class InterpretSession(private val gateway: StubGateway, private val account: StubGateway.Account?) : WebSocketListener() {
        private val audio = ByteArrayOutputStream()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(event("ruzh.ready").put("model", "gpt-realtime-2.1-mini").put("rate", RATE).put("gatewayConnectMs", 0).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            when (message.optString("type")) {
                "input_audio_buffer.append" ->
                    synchronized(audio) { audio.write(Base64.getDecoder().decode(message.getString("audio"))) }
                "input_audio_buffer.commit" -> {
                    val pcm = synchronized(audio) { audio.toByteArray() }
                    thread { finish(webSocket, pcm) }
                }
            }
        }

        private fun fail(webSocket: WebSocket, code: String) {
            webSocket.send(event("error").put("error", JSONObject().put("code", code)).toString())
        }

        private fun finish(webSocket: WebSocket, pcm: ByteArray) {
            val charge = maxOf(1, pcm.size / (RATE / 5)) * 1_000L
            if (account != null && account.balanceMicro < charge) return fail(webSocket, "units_exhausted")
            val id = "b-" + UUID.randomUUID()
            if (account != null) {
                webSocket.send(event("ruzh.billing.started").put("id", id).put("createdAt", System.currentTimeMillis()).toString())
            }
            webSocket.send(event("ruzh.input_received").put("bytes", pcm.size).toString())
            val (source, from) = Speech.recognize(pcm, RATE) ?: return fail(webSocket, "unsupported_language")
            val target = if (from == "ru") "zh" else "ru"
            val translation = Glossary.translate(source, from)
            webSocket.send(event("ruzh.source.done").put("text", source).toString())
            webSocket.send(event("ruzh.translation.done").put("text", translation).toString())
            val speech = Speech.synthesize(translation, target, RATE)
            speech.asList().chunked(4_800).forEach { webSocket.send(it.toByteArray().toByteString()) }
            webSocket.send(event("ruzh.audio.done").put("bytes", speech.size).toString())
            if (account != null) {
                val entry = gateway.charge(account, "voice", charge, id)
                webSocket.send(event("ruzh.billing").put("chargedMicroUnits", entry.getLong("chargedMicroUnits")).toString())
            }
            webSocket.send(event("ruzh.done").put("bytes", speech.size).put("source", source).put("translation", translation)
                .put("model", "gpt-realtime-2.1-mini").put("gatewayFirstAudioMs", 0).toString())
        }
    }
}
