/*
 * Tests the typed-text rules without any UI: InputLanguagePolicy's script-based detection and
 * result checks, and LiveTextTranslation's timing, failure handling and input filtering. Live
 * wraps LiveTextTranslation in a TestScope, so virtual time moves only through runCurrent and
 * advanceTimeBy. Its fake translator records every request text, can be held open on a gate and
 * can throw a chosen failure.
 */
package com.fenvero.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class TypedTextRulesTest {
    @Test
    fun languageIsDetectedByScriptWithTheSelectedPanelAsFallback() {
        assertEquals("ru", InputLanguagePolicy.detect("Привет"))
        assertEquals("zh", InputLanguagePolicy.detect("你好"))
        assertNull(InputLanguagePolicy.detect("да 你好"))
        // Mixed scripts and a single letter are both too little to decide on, so each gives null.
        assertNull(InputLanguagePolicy.detect("я"))
        assertEquals("zh", InputLanguagePolicy.source("123", "zh"))
        // With no letters the selected panel decides, and a panel language outside ru and zh falls
        // back to ru.
        assertEquals("ru", InputLanguagePolicy.source("123", "en"))
        assertTrue(InputLanguagePolicy.unsupportedSpeech("Hello"))
        assertFalse(InputLanguagePolicy.unsupportedSpeech("A"))
    }

    @Test
    fun aResultMustTranslateBetweenRussianAndChineseInTheReportedDirection() {
        assertTrue(InputLanguagePolicy.resultMatchesSource("Привет", "你好", "ru", "zh"))
        assertFalse(InputLanguagePolicy.resultMatchesSource("Привет", "Привет", "ru", "ru"))
        assertFalse(InputLanguagePolicy.resultMatchesSource("Привет", "Здравствуйте", "ru", "zh"))
        assertFalse(InputLanguagePolicy.resultMatchesSource("Hello", "你好", "en", "zh"))
        // Mixed scripts have no clear language and do not count against the result.
        assertTrue(InputLanguagePolicy.resultMatchesSource("Привет", "你好 Москва", "ru", "zh"))
    }

    private class Live(val scope: TestScope = TestScope()) {
        val requests = mutableListOf<String>()
        var failure: Exception? = null
        var gate: CompletableDeferred<Unit>? = null
        /**
         * The 900L pairs with the 901 ms step in the first timing test, which lands just past it.
         */
        val live = LiveTextTranslation(scope, { text ->
            requests += text
            // When a gate is set, the request stays in flight until the test completes it, so
            // edits can arrive meanwhile.
            gate?.await()
            failure?.let { throw it }
            TranslationResult(text, "译", "ru", "zh")
        }, {}, 900L)
    }

    @Test
    fun textTypedDuringARequestIsTranslatedOnePauseLater() {
        val it = Live().apply { gate = CompletableDeferred() }
        // The first edit is sent at once. Привет arrives while Прив is held at the gate, so Привет
        // goes out only one pause after that result.
        it.live.edit("Прив", "ru")
        it.scope.runCurrent()
        it.live.edit("Привет", "ru")
        it.gate!!.complete(Unit)
        it.scope.runCurrent()
        assertEquals("Прив", it.live.state.result?.sourceText)
        it.scope.advanceTimeBy(901)
        it.scope.runCurrent()
        assertEquals(listOf("Прив", "Привет"), it.requests)
        assertEquals("Привет", it.live.state.result?.sourceText)
        assertFalse(it.live.state.translating)
    }

    @Test
    fun aFailureKeepsTheTextAndRetryTranslatesAgain() {
        val it = Live().apply { failure = java.io.IOException("down") }
        it.live.edit("Привет", "ru")
        it.scope.runCurrent()
        // The error promises the text is kept, and draft still holds it, so retry can resend
        // without retyping.
        assertEquals("Не удалось перевести. Текст сохранён — проверьте связь и повторите", it.live.state.error)
        assertEquals("Привет", it.live.state.draft)
        it.failure = null
        it.live.retry()
        it.scope.runCurrent()
        assertEquals("", it.live.state.error)
        assertEquals("Привет", it.live.state.result?.sourceText)
    }

    @Test
    fun latinTextIsRefusedAndPinyinBeingComposedIsHeldBack() {
        val it = Live()
        it.live.edit("Hello", "ru")
        it.scope.runCurrent()
        assertEquals("Поддерживаются русский и китайский языки", it.live.state.error)
        // In 你好 ni, characters 3 to 5 are the pinyin still being composed, so only 你好 is sent. The
        // Latin Hello before it was never sent at all.
        it.live.edit("你好 ni", "zh", composing = true, compositionStart = 3, compositionEnd = 5)
        it.scope.runCurrent()
        assertEquals(listOf("你好"), it.requests)
    }
}
