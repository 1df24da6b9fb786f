package com.fenvero.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypedTranslationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app by lazy { AppHarness(compose) }

    @After
    fun close() = app.close()

    @Test
    fun russianIsTranslatedAsYouTypeAndLandsInHistoryOnPause() {
        app.saveAccessToken()
        app.launch()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Привет")
        app.waitForText("你好")
        compose.onAllNodesWithText("Готово").onFirst().performClick()
        app.idle(100)
        assertEquals("你好", SecureSettings(app.context).history().first().translatedText)
    }
}
