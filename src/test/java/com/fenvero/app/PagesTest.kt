/*
 * Drives the app's other pages through MainActivity: history, the offline dictionary, the access
 * token and connection check, the numeric settings, and the support page. Each test first saves a
 * token or signs in, then acts through labels and editable-node positions. It checks both the view
 * model state and what SecureSettings holds, often across an activity restart.
 */
package com.fenvero.app

import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class PagesTest : AppTest() {
    /**
     * Waits on the current result's sourceText rather than its translation, so it works for texts
     * whose translation the test does not know.
     */
    private fun translate(text: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)
        click("Перевести")
        app.waitFor("translation of $text") { app.viewModel.ui.value.current?.sourceText == text }
    }

    @Test
    fun historyListsNewestFirstSurvivesRestartAndPicksDeletesAndClears() {
        app.saveAccessToken()
        app.launch()
        translate("Спасибо")
        translate("再见")
        app.restart()
        click("История")
        // History is newest first: 再见 was translated after Спасибо.
        assertEquals(listOf("再见", "Спасибо"), app.viewModel.ui.value.history.map { it.sourceText })
        // Opening an entry brings back both texts in the editor fields and the language direction.
        click("Спасибо")
        app.waitForText("Русский  ⇄  中文")
        assertEquals(listOf("Спасибо", "谢谢"), compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text })
        app.waitForText("→ 中文")
        click("История")
        // The first row is the newest entry, 再见, so deleting it leaves only Спасибо in the stored
        // history.
        compose.onAllNodesWithContentDescription("Удалить запись").onFirst().performClick()
        app.idle(50)
        assertEquals(listOf("Спасибо"), SecureSettings(app.context).history().map { it.sourceText })
        click("Настройки")
        click("Очистить")
        // Clearing empties the stored history completely.
        assertEquals(emptyList<TranslationResult>(), SecureSettings(app.context).history())
    }

    @Test
    fun dictionaryReportsTranslationThroughTheInternetAndOfflineOnlyIsSavedAndObeyed() {
        app.saveAccessToken()
        app.launch()
        click("Словарь")
        click("Скачать RU + 中文")
        // The download reports that client translation goes through the internet, and no download
        // is left running.
        app.waitForText("Клиентский перевод работает через интернет")
        assertFalse(app.viewModel.ui.value.offlineDownloading)
        click("Удалить скачанные модели")
        app.waitFor("deleted") { app.viewModel.ui.value.status == "Загруженные RU/中文 модели удалены" }
        // After the deletion, no direction counts as ready and deletion is no longer running.
        assertEquals(0 to false, app.viewModel.ui.value.offlineReadyDirections to app.viewModel.ui.value.offlineDeleting)
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.idle(50)
        // The first toggle on the dictionary page turns on offline-only, and the setting is stored
        // at once.
        assertTrue(SecureSettings(app.context).offlineOnly)
        app.restart()
        click("Перевод")
        translateOffline()
        // With offline-only on, the text translation is refused with the connect message, and that
        // banner is then closed.
        compose.onAllNodesWithContentDescription("Закрыть").onFirst().performClick()
        click("Фото")
        click("Камера")
        // The camera request names an output URI. The answer writes an 8×8 PNG to cacheDir/camera
        // under the file name that URI ends with, before the result is delivered.
        app.answerNextActivity(null) { request ->
            val target = request.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
            File(File(app.context.cacheDir, "camera"), target.lastPathSegment!!).outputStream().use {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        // With offline-only on, a photo is refused with a message that begins with the online-only
        // note.
        app.waitFor("offline photo message") { app.viewModel.ui.value.error.startsWith("Фото и документы переводятся онлайн") }
    }

    private fun translateOffline() {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Привет")
        click("Перевести")
        app.waitFor("offline message") { app.viewModel.ui.value.error == "Для перевода подключитесь к интернету" }
    }

    @Test
    fun accessTokenAndConnectionCheckAndSignalFollowTheGateway() {
        app.launch()
        click("Настройки")
        // The token field is the first editable node on the settings page.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(app.gateway.accessToken)
        click("Сохранить")
        assertEquals(app.gateway.accessToken, SecureSettings(app.context).token())
        click("Проверить подключение")
        app.waitFor("diagnostics") { app.viewModel.ui.value.connectionCheck.startsWith("Сервис отвечает") }
        app.signInWithUnits(5)
        click("Перевод")
        // The signal indicator reaches excellent within 30 s while the gateway runs.
        app.waitFor("signal", 30_000) { app.nodes("Отличный сигнал").fetchSemanticsNodes().isNotEmpty() }
        app.gateway.close()
        // After the gateway closes, each poll also advances a full second of looper time, so the
        // signal can drop to no signal within 60 s.
        app.waitFor("lost signal", 60_000) { app.idle(1_000); app.nodes("Нет сигнала").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun settingsAreSavedWithinTheirRangesAndReadBackAfterRestart() {
        app.saveAccessToken()
        app.launch()
        click("Настройки")
        // Male voice, auto-speak, then verified voice (which hides the male voice row).
        listOf(3, 2, 0).forEach { index ->
            compose.onAllNodes(isToggleable())[index].also { runCatching { it.performScrollTo() } }.performClick()
            app.idle(50)
        }
        click("1.5×")
        click("18")
        // Two values outside the page's choices: speed 3 ends at 1.5, and font size 8 is not kept
        // and ends at 12, not the 18 chosen before.
        app.viewModel.setTranslationSpeechSpeed(3f)
        app.viewModel.setTranslationFontSize(8)
        app.restart()
        val state = app.viewModel.ui.value
        // The flags read back follow the clicks: verified voice and male voice are on, and
        // auto-speak is toggled off.
        assertEquals(listOf(true, false, true), listOf(state.verifiedVoiceMode, state.autoSpeakAfterVoice, state.preferMaleVoice))
        assertEquals(1.5f to 12, state.translationSpeechSpeed to state.translationFontSizeSp)
    }

    @Test
    fun supportPageFollowsTheAccountAndErrorsShowInADismissibleBanner() {
        app.saveAccessToken()
        app.launch()
        click("Поддержка")
        // Signed out, the support page asks for a sign-in; once signed in, it shows the account
        // e-mail.
        app.waitForText("Войдите в профиль")
        app.signInWithUnits(0, "help@example.com")
        app.waitForText("help@example.com")
        click("Открыть настройки")
        app.waitForText("Подключение сервиса перевода")
        click("Перевод")
        click("Перевести")
        // Translating an empty field shows the enter-text error in a banner, and closing the
        // banner empties error.
        app.waitForText("Введите текст для перевода")
        compose.onAllNodesWithContentDescription("Закрыть").onFirst().performClick()
        app.idle(50)
        assertEquals("", app.viewModel.ui.value.error)
    }
}
