/*
 * Drives the typed-translation screen end to end through Compose semantics on Robolectric. AppTest
 * supplies the launched app, a stub gateway and helpers such as click, waitFor and
 * answerNextActivity. Editable fields are found by their set-text action and addressed by index,
 * and each panel's overflow menu is opened by its content description. Results are checked on
 * screen, in the view model's ui state and in the stored history.
 */
package com.fenvero.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

class TypedTranslationTest : AppTest() {
    /**
     * Index 0 is the first editable field on screen, which is the Russian panel in the default
     * layout.
     */
    private fun type(panel: Int, text: String) = compose.onAllNodes(hasSetTextAction())[panel].performTextInput(text)

    /**
     * Reads each editable field's text in screen order, for checks made after a swap.
     */
    private fun panels() = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().map { it.config[SemanticsProperties.EditableText].text }

    private fun menu(panel: Int, item: String) {
        compose.onAllNodesWithContentDescription("Дополнительные действия")[panel].performClick()
        // The 50 ms idles let the menu open before the item is clicked, and let the action settle
        // afterwards.
        app.idle(50)
        click(item)
        app.idle(50)
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun russianIsTranslatedAsYouTypeAndLandsInHistoryOnPause() {
        app.saveAccessToken()
        app.launch()
        type(0, "Привет")
        app.waitForText("你好")
        // While editing, the whole row fits a phone's width: the microphone whole, «Перевести» on one line.
        val mic = compose.onNodeWithContentDescription("Удерживайте микрофон").fetchSemanticsNode().boundsInRoot
        // The microphone must be square, not empty, and end inside the root's right edge.
        assertTrue(mic.width > 0f && mic.width == mic.height && mic.right <= compose.onRoot().fetchSemanticsNode().boundsInRoot.right)
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the label's layout, and its line count shows
        // whether the word wrapped.
        app.nodes("Перевести").onFirst().performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(1, layouts.single().lineCount)
        // The history entry is checked after the edit ends, through a fresh SecureSettings that
        // reads the same storage.
        click("Готово")
        app.idle(100)
        assertEquals("你好", SecureSettings(app.context).history().first().translatedText)
    }

    @Test
    fun targetChipTurnsAnEmptyEditorRoundAndSwapWhileEditingShowsTheSwappedPair() {
        app.saveAccessToken()
        app.launch()
        // Each tap on the target chip flips the pair: → 中文 turns into → RU with the reversed
        // header, and the next tap turns it back.
        click("→ 中文")
        listOf("→ RU", "中文  ⇄  Русский", "РУССКИЙ · ПЕРЕВОД").forEach(app::waitForText)
        click("→ RU")
        listOf("→ 中文", "Русский  ⇄  中文", "中文 · ПЕРЕВОД").forEach(app::waitForText)
        type(0, "Я люблю чай")
        app.waitForText("我喜欢喝茶")
        click("Русский  ⇄  中文")
        listOf("中文  ⇄  Русский", "→ RU", "РУССКИЙ · ПЕРЕВОД").forEach(app::waitForText)
        // After a swap made during editing, the texts keep this panel order, while the live result
        // now reports zh as its source.
        app.waitFor("swapped pair") { panels() == listOf("Я люблю чай", "我喜欢喝茶") && app.viewModel.ui.value.liveText.result?.sourceLanguage == "zh" }
    }

    @Test
    fun chineseIsTranslatedOnTheTranslateButtonAndLandsInHistory() {
        app.saveAccessToken()
        app.launch()
        type(1, "谢谢")
        click("Перевести")
        app.waitFor("translation") { app.viewModel.ui.value.current?.translatedText == "Спасибо" }
        assertEquals("zh", app.viewModel.ui.value.current!!.sourceLanguage)
        assertEquals("Спасибо", SecureSettings(app.context).history().first().translatedText)
    }

    @Test
    fun translateButtonRefusesEmptyAndForeignTextAndKeepsTextWhenTheGatewayStops() {
        app.saveAccessToken()
        app.launch()
        // With nothing typed, the error is set at once, so no wait is needed.
        click("Перевести")
        assertEquals("Введите текст для перевода", app.viewModel.ui.value.error)
        type(0, "Hello world")
        click("Перевести")
        app.waitFor("refusal") { app.viewModel.ui.value.error == "Поддерживаются только русский и китайский языки" }
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        type(0, "Привет")
        // Closing the stub gateway makes the next request fail, and the typed text must still be
        // on screen.
        app.gateway.close()
        click("Перевести")
        app.waitFor("network message") { app.viewModel.ui.value.error.startsWith("Связь не ответила. Текст оставлен") }
        app.waitForText("Привет")
    }

    @Test
    fun unconfiguredAppAsksForTheServiceAndKeepsTheText() {
        // Removing url from the ruzh_settings preferences leaves the app unconfigured while the
        // other saved values remain.
        SecureSettings(app.context).let { app.context.getSharedPreferences("ruzh_settings", 0).edit().remove("url").commit() }
        app.launch()
        type(0, "Привет")
        click("Перевести")
        app.waitFor("offline message") { app.viewModel.ui.value.error == "Для перевода подключитесь к интернету" }
        app.waitForText("Привет")
    }

    @Test
    fun editorToolsPasteCopyReadAloudEnlargeSaveAndClear() {
        app.saveAccessToken()
        app.launch()
        type(0, "До свидания")
        click("Перевести")
        app.waitFor("button translation") { app.viewModel.ui.value.current?.translatedText == "再见" }
        val clipboard = app.context.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("", "谢谢"))
        // The clipboard holds Chinese but is pasted through panel 0's menu, and the expected
        // Спасибо shows the pasted text is translated from Chinese.
        menu(0, "Вставить текст")
        app.waitForText("Спасибо")
        compose.onAllNodesWithContentDescription("Скопировать перевод").onFirst().performClick()
        assertEquals("Спасибо", clipboard.primaryClip!!.getItemAt(0).text.toString())

        menu(1, "Озвучить оригинал")
        // Robolectric's shadow of the last TextToSpeech records the spoken text and its language.
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("谢谢" to Locale.SIMPLIFIED_CHINESE, speech.lastSpokenText to speech.currentLanguage)

        val chinesePanel = { compose.onAllNodesWithContentDescription("Область исходного текста")[0].fetchSemanticsNode().size.height }
        val before = chinesePanel()
        menu(1, "Увеличить панель")
        assertTrue(chinesePanel() > before)

        menu(1, "Сохранить в файл")
        val file = File(app.context.cacheDir, "saved.txt")
        // The save action asks for a new document. Answering with a file URI lets the test read
        // what was written: the original and the translation, separated by a blank line.
        val request = app.answerNextActivity(Intent().setData(Uri.fromFile(file)))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("谢谢\n\nСпасибо", file.readText())

        menu(1, "Очистить текст")
        app.waitFor("cleared editor") { app.nodes("谢谢").fetchSemanticsNodes().isEmpty() }
    }
}
