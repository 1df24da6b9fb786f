/*
 * Builds the entries of a language panel's overflow menu inside a dropdown's column. Which entries
 * appear depends on whether this is the original panel, on live mode, on the busy flag and on
 * whether a result can be handled. Actions go to caller-supplied callbacks, while menu visibility
 * and the enlarged view are changed by writing the passed MutableState objects directly.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

// Entries of a language panel's overflow menu; every entry closes the menu before acting.
@Composable
internal fun ColumnScope.LanguagePanelDropdownContent(
    originalPanel: Boolean,
    isLive: Boolean,
    state: TranslatorUiState,
    onPaste: (String) -> Unit,
    language: String,
    onClear: (String) -> Unit,
    onReadOriginal: (String, String) -> Unit,
    copy: LanguagePanelCopy,
    enlargedState: MutableState<Boolean>,
    canHandleResult: Boolean,
    onSave: () -> Unit,
    onAutoSpeakVoice: (Boolean) -> Unit,
    moreMenuState: MutableState<Boolean>,
) {
    // Paste, clear and read-original show only on the original panel when it is neither live nor
    // busy, so during a live session none of the three appear.
    if (originalPanel && !isLive && !state.busy) {
        DropdownMenuItem(
            onClick = remember(onPaste, language) { { moreMenuState.value = false; onPaste(language) } },
            text = { Text(stringResource(R.string.menu_paste)) },
        )
        DropdownMenuItem(
            onClick = remember(onClear, language) { { moreMenuState.value = false; onClear(language) } },
            text = { Text(stringResource(R.string.menu_clear)) },
        )
        // Keying on copy rebuilds the lambda when the copy changes, so the current text is read;
        // the entry is disabled for blank or whitespace-only text.
        DropdownMenuItem(
            onClick = remember(onReadOriginal, copy, language) {
                { moreMenuState.value = false; onReadOriginal(copy.text, language) }
            },
            text = { Text(stringResource(R.string.menu_read_original)) },
            enabled = copy.text.isNotBlank(),
        )
    }
    // Enlarge is listed on every panel but is enabled only when there is non-blank text to show.
    DropdownMenuItem(
        onClick = remember(enlargedState) { { moreMenuState.value = false; enlargedState.value = true } },
        text = { Text(stringResource(R.string.menu_enlarge)) },
        enabled = copy.text.isNotBlank(),
    )
    if (canHandleResult) {
        DropdownMenuItem(
            onClick = remember(onSave) { { moreMenuState.value = false; onSave() } },
            text = { Text(stringResource(R.string.menu_save)) },
        )
    }
    // Keying on state makes the negation use the current flag, so when auto-speak is on a click
    // sends false; the label names the current setting.
    DropdownMenuItem(
        onClick = remember(onAutoSpeakVoice, state) { { moreMenuState.value = false; onAutoSpeakVoice(!state.autoSpeakAfterVoice) } },
        text = {
            IconMenuLabel(
                Icons.AutoMirrored.Filled.VolumeUp,
                stringResource(
                    if (state.autoSpeakAfterVoice) R.string.elevenlabs_auto_speak_on else R.string.elevenlabs_auto_speak_off,
                ),
            )
        },
    )
}
