/*
 * Holds a connection quality, a detail message and an optional measured gateway latency, and maps
 * them to a signal level. reachable derives the quality and message from the latency and the
 * realtime flags; signal turns error states into NO_SIGNAL and pending ones into CHECKING, and
 * grades the other qualities by latency.
 */
package com.fenvero.app

data class ConnectionHealth(
    val quality: ConnectionQuality = ConnectionQuality.CHECKING,
    val details: String = "Проверяем связь с сервисом перевода",
    val gatewayMs: Long? = null,
) {
    fun signal(): ConnectionSignal =
        when (quality) {
            ConnectionQuality.OFFLINE,
            ConnectionQuality.UNCONFIGURED,
            ConnectionQuality.GATEWAY_ERROR,
            ConnectionQuality.NO_INTERNET -> ConnectionSignal.NO_SIGNAL
            ConnectionQuality.CHECKING,
            ConnectionQuality.GATEWAY_OK -> ConnectionSignal.CHECKING
            else -> when {
                gatewayMs == null -> ConnectionSignal.CHECKING
                gatewayMs < 200 -> ConnectionSignal.EXCELLENT
                gatewayMs < 500 -> ConnectionSignal.GOOD
                gatewayMs < 1_200 -> ConnectionSignal.MEDIUM
                else -> ConnectionSignal.POOR
            }
        }

    companion object {
        fun reachable(
            gatewayMs: Long?,
            realtimeReady: Boolean,
            realtimeFailed: Boolean,
        ): ConnectionHealth {
            // Order matters: a failure outranks readiness, and a service that isn't ready yields
            // GATEWAY_OK even when latency is known. SLOW starts only above 1500 ms, so 1300 ms
            // gives the quality GOOD but the signal POOR.
            val quality = when {
                realtimeFailed -> ConnectionQuality.SERVICE_ERROR
                !realtimeReady -> ConnectionQuality.GATEWAY_OK
                gatewayMs == null -> ConnectionQuality.CHECKING
                gatewayMs > 1_500L -> ConnectionQuality.SLOW
                else -> ConnectionQuality.GOOD
            }
            // The latency sentence is added in front only when a measurement exists; otherwise the
            // prefix is empty.
            val measured = gatewayMs?.let { "Задержка связи: $it мс. " }.orEmpty()
            val realtime = when {
                realtimeFailed -> "Не удалось подключиться к сервису перевода"
                realtimeReady -> "Потоковый перевод готов"
                else -> "Проверяем потоковый перевод"
            }
            return ConnectionHealth(quality, "$measured$realtime", gatewayMs)
        }
    }
}
