/*
 * Renders an editable text field whose height follows the laid-out height of its current text, and
 * passes edits and focus to the caller. The composable measures the visible value with
 * rememberWholeLineFrame against the box constraints, then uses that frame's height and style for
 * the field. When the keyboard is up, it scrolls the field into view. Each edit goes through
 * onEditorValueChange, which writes the capped value into editorValue and reports only real text
 * changes through onEditor. Gaining focus while not editing sends the panel's copy text to
 * onEditor through onFocusChange.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
internal fun BoxWithConstraintsScope.LanguagePanelEditorContent(
    visibleEditorValue: TextFieldValue,
    readingFontSize: Int,
    compact: Boolean,
    editorImeVisible: Boolean,
    state: TranslatorUiState,
    editorBringIntoView: BringIntoViewRequester,
    onCompositionChanged: (TextRange?) -> Unit,
    onEditor: (String, String) -> Unit,
    language: String,
    keyboardFocus: FocusRequester?,
    userEditing: Boolean,
    copy: LanguagePanelCopy,
    editorValue: MutableState<TextFieldValue>,
    extraCompact: Boolean,
) {
    // Line height is 1.2 times the font size in compact mode and 1.5 times otherwise, so with
    // readingFontSize 20 it is 24 or 30 sp.
    val valueLayout = rememberWholeLineFrame(
        visibleEditorValue.text,
        TextStyle(color = Ink, fontSize = readingFontSize.sp, lineHeight = (readingFontSize * if (compact) 1.2f else 1.5f).sp),
        constraints.maxWidth,
        constraints.maxHeight,
    )

    // The error and the layout height are keys, so the field is brought into view again when the
    // text height changes or the error changes, not only when the keyboard opens.
    LaunchedEffect(editorImeVisible, state.liveText.error, valueLayout.heightPx) {
        if (editorImeVisible) {
            // If any key changes during this 150 ms wait, the effect is cancelled and this scroll
            // never runs; the relaunched effect waits again.
            delay(150)
            editorBringIntoView.bringIntoView()
        }
    }

    BasicTextField(
        value = visibleEditorValue,
        onValueChange = remember(visibleEditorValue, onCompositionChanged, onEditor, language) {
            onEditorValueChange(
                visibleEditorValue,
                onCompositionChanged,
                onEditor,
                language,
                editorValue
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(valueLayout.height)
            .clipToBounds()
            .bringIntoViewRequester(editorBringIntoView)
            .let {
                // The focus requester is attached only when one is supplied.
                if (keyboardFocus != null)
                    it.focusRequester(keyboardFocus)
                else
                    it
            }
            .onFocusChanged(
                remember(userEditing, onEditor, language, copy) {
                    onFocusChange(userEditing, onEditor, language, copy)
                }
            ),
        textStyle = valueLayout.style,
        keyboardOptions = KeyboardOptions.Default,
        decorationBox = { innerTextField ->
            LanguagePanelEditorDecoration(copy, compact, extraCompact, language, readingFontSize, innerTextField)
        }
    )
}

/**
 * The returned handler reports composition changes separately from text changes. For example,
 * pasting to 6000 characters stores the first 5000 with the caret at 5000 and passes them to
 * onEditor. A change that only moves the caret or the composition updates editorValue without
 * calling onEditor.
 */
private fun onEditorValueChange(
    visibleEditorValue: TextFieldValue,
    onCompositionChanged: (TextRange?) -> Unit,
    onEditor: (String, String) -> Unit,
    language: String,
    editorValue: MutableState<TextFieldValue>,
): (TextFieldValue) -> Unit =
    { value ->
        if (value.composition != visibleEditorValue.composition) onCompositionChanged(value.composition)
        // Input is capped at 5000 characters; a truncated value puts the caret at the end.
        val nextText = value.text.take(5000)
        val textChanged = nextText != visibleEditorValue.text
        editorValue.value = if (nextText == value.text) value else TextFieldValue(nextText, TextRange(nextText.length))
        if (textChanged) {
            onEditor(language, nextText)
        }
    }

/**
 * The returned handler reacts only when the field becomes focused while userEditing is false,
 * reporting the panel's current copy text for this language. Focus events during editing, or
 * losing focus, do nothing.
 */
private fun onFocusChange(
    userEditing: Boolean,
    onEditor: (String, String) -> Unit,
    language: String,
    copy: LanguagePanelCopy,
): (FocusState) -> Unit = { state ->
    if (state.isFocused && !userEditing) {
        onEditor(language, copy.text)
    }
}
