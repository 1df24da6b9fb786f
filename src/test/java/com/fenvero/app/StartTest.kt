package com.fenvero.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheTranslateTab() {
        compose.onNodeWithText("Переводчик RU ⇄ 中文").assertExists()
        compose.onNodeWithText("Перевести").assertExists()
    }
}
