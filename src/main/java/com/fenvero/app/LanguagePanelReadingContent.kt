/*
 * Shows a panel's text read-only and substitutes a placeholder, chosen from the recording and live
 * state, when that text is blank. The text is drawn by WholeLineReadingText, with a different
 * colour while a placeholder shows. On the source panel, when it is not live and not busy, a tap
 * handler from onOffsetClick seeds editorValue with the text and a caret at the tapped offset,
 * then reports that text through onEditor.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LanguagePanelReadingContent(
    copy: LanguagePanelCopy,
    readingFontSize: Int,
    compact: Boolean,
    state: TranslatorUiState,
    originalPanel: Boolean,
    headerHidden: Boolean,
    extraCompact: Boolean,
    isLive: Boolean,
    onEditor: (String, String) -> Unit,
    language: String,
    partialSourceLanguage: String?,
    editorValue: MutableState<TextFieldValue>,
) {
    val panelText = copy.text.ifBlank {
        // Cases are checked in order and the first match wins. An extra-compact, non-live panel
        // gets the short prompt even while recording. The live cases split on whether no source
        // language is known yet, whether it equals this panel's language, or neither.
        when {
            extraCompact && !isLive -> if (originalPanel) "Введите текст…" else "Перевод…"
            state.recording && state.verifiedVoiceMode -> if (originalPanel) "Слушаю. Здесь появится исходный текст…" else "Перевод появится после отпускания микрофона…"
            isLive && partialSourceLanguage == null -> "Слушаю, определяю язык…"
            isLive && partialSourceLanguage == language -> "Слушаю — исходные слова появятся здесь…"
            isLive -> "Перевод появится здесь…"
            originalPanel -> "Введите текст или удерживайте микрофон"
            else -> "Перевод появится здесь"
        }
    }

    WholeLineReadingText(
        panelText,
        TextStyle(
            color = if (copy.text.isBlank()) SoftInk else Ink,
            fontSize = readingFontSize.sp,
            lineHeight = (readingFontSize * if (compact) 1.2f else 1.5f).sp),
        state.recording && originalPanel,
        if (originalPanel) "source" else "translation",
        Modifier
            .fillMaxSize()
            .padding(vertical = when {
                headerHidden -> 0.dp
                extraCompact -> 1.dp
                compact -> 2.dp
                else -> 8.dp
            }),
        if (originalPanel && !isLive && !state.busy) {
            remember(copy, onEditor, language) { onOffsetClick(copy, onEditor, language, editorValue) }
        } else {
            null
        }
    )
}

/**
 * The tapped offset is clamped into 0..text length, so an offset of 12 on a 10-character text puts
 * the caret at 10. The caret is stored in editorValue before onEditor is called.
 */
private fun onOffsetClick(
    copy: LanguagePanelCopy,
    onEditor: (String, String) -> Unit,
    language: String,
    editorValue: MutableState<TextFieldValue>,
): (Int) -> Unit = {
    val selection = it.coerceIn(0, copy.text.length)
    editorValue.value = TextFieldValue(copy.text, TextRange(selection))
    onEditor(language, copy.text)
}
