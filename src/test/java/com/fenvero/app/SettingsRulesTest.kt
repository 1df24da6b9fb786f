/*
 * Checks three rule sets without the UI: how ConnectionHealth grades latency into a quality and a
 * signal, how SecureSettings keeps and trims translation history, and how it clamps voice speed
 * and text size and checks the service address on save. All three tests use one SecureSettings
 * built over the Robolectric application context, and JUnit creates a fresh test instance for each
 * method.
 */
package com.fenvero.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val settings = SecureSettings(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun connectionIsGradedByLatencyOnceRealtimeIsReady() {
        // At 150 ms with realtime ready, the connection grades as GOOD quality and an EXCELLENT
        // signal.
        val excellent = ConnectionHealth.reachable(150, realtimeReady = true, realtimeFailed = false)
        assertEquals(ConnectionQuality.GOOD to ConnectionSignal.EXCELLENT, excellent.quality to excellent.signal())
        // 1300 ms is still GOOD as quality but a POOR signal; past 1500 ms the quality is SLOW.
        assertEquals(ConnectionSignal.POOR, ConnectionHealth.reachable(1_300, true, false).signal())
        assertEquals(ConnectionQuality.SLOW, ConnectionHealth.reachable(1_600, true, false).quality)
        // While realtime is not yet ready, the signal is CHECKING even at a fast 100 ms.
        assertEquals(ConnectionSignal.CHECKING, ConnectionHealth.reachable(100, false, false).signal())
        // A health built straight from GATEWAY_ERROR has no latency at all and reports NO_SIGNAL.
        assertEquals(ConnectionSignal.NO_SIGNAL, ConnectionHealth(ConnectionQuality.GATEWAY_ERROR).signal())
    }

    @Test
    fun historyKeepsTheNewestHundredAndDeletesOnlyTheChosenEntry() {
        (1..105).forEach { settings.add(TranslationResult("Привет $it", "你好", "ru", "zh", time = it.toLong())) }
        // Entries were stamped 1 to 105, so with a cap of 100 only 6 to 105 survive, newest first.
        val history = settings.history()
        assertEquals(100, history.size)
        assertEquals("Привет 105", history.first().sourceText)
        // history[1] is entry 104, so the first two left must be 105 and 103, and no other entry
        // goes.
        settings.remove(history[1])
        assertEquals(listOf("Привет 105", "Привет 103"), settings.history().take(2).map { it.sourceText })
        settings.clearHistory()
        assertEquals(emptyList<TranslationResult>(), settings.history())
    }

    @Test
    fun speedAndTextSizeStayInRangeAndTheAddressAndTokenAreKeptWhenLeftBlank() {
        settings.translationSpeechSpeed = 3f
        settings.translationFontSizeSp = 8
        // 3f is pulled down to 1.5f, and 8 sp is raised to 12 sp.
        assertEquals(1.5f to 12, settings.translationSpeechSpeed to settings.translationFontSizeSp)
        assertFalse(settings.configured)
        settings.save("http://127.0.0.1:8080/", "key")
        // A blank address and token keep the saved ones, and the first save already dropped the
        // trailing slash.
        settings.save("", "")
        assertEquals("http://127.0.0.1:8080" to "key", settings.url to settings.token())
        assertEquals("Адрес сервиса должен начинаться с https:// или http://", runCatching { settings.save("ftp://host", "") }.exceptionOrNull()?.message)
    }
}
