/*
 * Lays out one language panel as a full-size box, labelled for accessibility as either the
 * source-text area or the translation area. If typing is allowed, it pads the box vertically by a
 * step chosen from the compactness flags and passes the editor inputs to
 * LanguagePanelEditorContent inside a BoxWithConstraints. Otherwise it wraps
 * LanguagePanelReadingContent in ControlTypography. All fields pass through unchanged, and the
 * class keeps no state of its own.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Its field list matches LanguagePanelBoxContent, which constructs it with the same named
 * arguments.
 */
internal class LanguagePanelProvidedContent(
    private val originalPanel: Boolean,
    private val canType: Boolean,
    private val headerHidden: Boolean,
    private val extraCompact: Boolean,
    private val compact: Boolean,
    private val copy: LanguagePanelCopy,
    private val visibleEditorValue: TextFieldValue,
    private val readingFontSize: Int,
    private val editorImeVisible: Boolean,
    private val state: TranslatorUiState,
    private val editorBringIntoView: BringIntoViewRequester,
    private val onCompositionChanged: (TextRange?) -> Unit,
    private val onEditor: (String, String) -> Unit,
    private val language: String,
    private val keyboardFocus: FocusRequester,
    private val userEditing: Boolean,
    private val editorValue: MutableState<TextFieldValue>,
    private val isLive: Boolean,
    private val partialSourceLanguage: String?
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics {
                    // Russian labels, one for the source-text area of the original panel and one
                    // for the translation area of the other panel.
                    contentDescription = if (originalPanel) "Область исходного текста" else "Область перевода"
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Editable panels get the editor and read-only panels get the reading view; the two
            // are never shown together.
            if (canType) {
                // The flags are checked in order, so headerHidden wins over extraCompact and
                // extraCompact wins over compact. A hidden header gives no padding even when
                // compact is also set.
                val editTextVerticalSpace = when {
                    headerHidden -> 0.dp
                    extraCompact -> 1.dp
                    compact -> 2.dp
                    else -> 8.dp
                }
                // The padding comes before the constraints are taken, so the editor sees only the
                // height left after it.
                BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(vertical = editTextVerticalSpace)) {
                    LanguagePanelEditorContent(
                        visibleEditorValue, readingFontSize, compact, editorImeVisible, state,
                        editorBringIntoView, onCompositionChanged, onEditor, language, keyboardFocus,
                        userEditing, copy, editorValue, extraCompact
                    )
                }
            } else {
                // Passes 1.3f only when the panel is compact and its copy text is empty or
                // whitespace; every other case passes Float.MAX_VALUE.
                ControlTypography(
                    if (copy.text.isBlank() && compact) 1.3f else Float.MAX_VALUE
                ) {
                    // Receives the panel's copy together with the live flag and partial source
                    // language, which only this branch uses.
                    LanguagePanelReadingContent(
                        copy, readingFontSize, compact, state, originalPanel, headerHidden, extraCompact,
                        isLive, onEditor, language, partialSourceLanguage, editorValue
                    )
                }
            }
        }
    }
}
