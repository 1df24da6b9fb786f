/*
 * Converts a raw error message into text for the user: blank input yields the fallback, any
 * network-style marker yields one fixed connectivity message, and any other text has its
 * addresses, gateway hosts and provider and key names replaced, then is cut to 220 characters.
 */
package com.fenvero.app

import java.util.Locale

internal object UserFacingErrors {
    private val url = Regex("""(?i)\b(?:https?|wss?)://[^\s\"'<>]+""")
    private val gatewayHost = Regex("""(?i)\b[a-z0-9.-]+\.(?:workers\.dev|openai\.com)\b[^\s\"'<>]*""")

    fun sanitize(
        message: String?,
        fallback: String = "Не удалось выполнить перевод. Попробуйте ещё раз."
    ): String {
        val raw = message.orEmpty().trim()
        if (raw.isEmpty()) return fallback
        // Markers are checked against a lowercased copy, while the replacements below work on raw
        // so its original casing is kept.
        val normalized = raw.lowercase(Locale.ROOT)
        val technicalNetworkMarkers = listOf(
            "unable to resolve host",
            "unknownhostexception",
            "no address associated with hostname",
            "failed to connect",
            "connection refused",
            "connection reset",
            "network is unreachable",
            "sockettimeout",
            "timeout",
            "workers.dev",
            "openai.com",
            "api.openai",
            "https://",
            "wss://"
        )
        // A single hit returns early, even a bare "timeout" inside longer text.
        if (technicalNetworkMarkers.any { it in normalized }) {
            return "Не удалось связаться с сервисом перевода. Проверьте интернет и повторите попытку."
        }
        val withoutUrls = url.replace(raw, "адрес сервиса")
        val withoutGateway = gatewayHost.replace(withoutUrls, "сервис перевода")
        val withoutBrand = withoutGateway
            .replace(Regex("""(?i)\bOPENAI_API_KEY\b"""), "настройка сервиса")
            .replace(Regex("""(?i)openai(?:\s+realtime)?"""), "сервис перевода")
            .trim()
        return withoutBrand
            .takeIf { it.isNotBlank() }
            ?.take(220)
            ?: fallback
    }
}
