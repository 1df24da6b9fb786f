/*
 * Launches the app and waits for the title, both panel headers, the translate button and both
 * tabs.
 */
package com.fenvero.app

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensOnTheTranslateTabWithHeaderPanelsAndTabs() {
        app.launch()
        listOf("Переводчик RU ⇄ 中文", "РУССКИЙ", "中文 · ПЕРЕВОД", "Перевести", "Словарь", "Настройки").forEach(app::waitForText)
    }
}
