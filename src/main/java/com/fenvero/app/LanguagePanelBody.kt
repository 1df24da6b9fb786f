/*
 * Draws the header row of one language panel: a label naming the panel's language, then action
 * icons chosen by the panel's role, then a "more" button with a dropdown. The whole row is skipped
 * when headerHidden is true. Whether the dropdown is open lives in the caller-owned moreMenu
 * state: the icon sets it to true, dismissal sets it to false, and the same state is handed to the
 * dropdown entries. Most callbacks are not used here and are passed straight on to the menu
 * content.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * LanguagePanelBody — часть языковой панели, объявленная отдельно от LanguagePanel.
 */
@Composable
fun LanguagePanelBody(
    headerHidden: Boolean,
    extraCompact: Boolean,
    language: String,
    originalPanel: Boolean,
    userEditing: Boolean,
    onClear: (String) -> Unit,
    onEditor: (String, String) -> Unit,
    complete: TranslationResult?,
    copy: LanguagePanelCopy,
    isLive: Boolean,
    state: TranslatorUiState,
    onSpeak: (TranslationResult) -> Unit,
    canHandleResult: Boolean,
    onCopy: (TranslationResult) -> Unit,
    moreMenu: MutableState<Boolean>,
    onPaste: (String) -> Unit,
    onReadOriginal: (String, String) -> Unit,
    enlarged: MutableState<Boolean>,
    onSave: () -> Unit,
    onAutoSpeakVoice: (Boolean) -> Unit
) {
    if (!headerHidden) {
        // The row is 28dp high in extra-compact mode and 40dp otherwise, with its children centred
        // vertically.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (extraCompact) 28.dp else 40.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Only "ru" yields "РУССКИЙ"; any other code, including an unexpected one, yields
            // "中文". A translated panel appends " · ПЕРЕВОД". Weight 1f lets the label take the
            // free width, which pushes the icons to the end of the row.
            Text(
                text = "${if (language == "ru") "РУССКИЙ" else "中文"}${if (originalPanel) "" else " · ПЕРЕВОД"}",
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
                maxLines = 1
            )
            // Three cases: an original panel being edited gets a clear icon, an original panel not
            // being edited gets an edit icon, and a translated panel gets speak and copy icons.
            // Clear and edit are disabled while isLive or state.busy is true.
            if (originalPanel && userEditing) {
                TinyPanelIcon(
                    Icons.Outlined.Close,
                    "Очистить текст",
                    { onClear(language) },
                    !isLive && !state.busy
                )
            } else if (originalPanel) {
                // The editor opens with the finished result's source text when a result exists,
                // and with copy.text otherwise.
                TinyPanelIcon(
                    Icons.Outlined.Edit,
                    "Редактировать оригинал",
                    { onEditor(language, complete?.sourceText ?: copy.text) },
                    !isLive && !state.busy
                )
            } else {
                // canHandleResult only decides whether the icon is enabled. The null check inside
                // the lambda still makes a tap do nothing when there is no result.
                TinyPanelIcon(
                    Icons.Outlined.VolumeUp,
                    "Озвучить перевод",
                    { if (complete != null) onSpeak(complete) },
                    canHandleResult
                )
                TinyPanelIcon(
                    Icons.Outlined.ContentCopy,
                    "Скопировать перевод",
                    { if (complete != null) onCopy(complete) },
                    canHandleResult
                )
            }
            // The "more" menu is shown for every panel role, after the role-specific icons.
            moreActionsMenu(
                moreMenu, onPaste, originalPanel, language, isLive, state, onClear,
                onReadOriginal, copy, enlarged, onAutoSpeakVoice, onSave, canHandleResult
            )
        }
    }
}

/** Меню дополнительных действий ("…" панели). */
@Composable
private fun moreActionsMenu(
    moreMenu: MutableState<Boolean>,
    onPaste: (String) -> Unit,
    originalPanel: Boolean,
    language: String,
    isLive: Boolean,
    state: TranslatorUiState,
    onClear: (String) -> Unit,
    onReadOriginal: (String, String) -> Unit,
    copy: LanguagePanelCopy,
    enlarged: MutableState<Boolean>,
    onAutoSpeakVoice: (Boolean) -> Unit,
    onSave: () -> Unit,
    canHandleResult: Boolean
) {
    // The Box gives the DropdownMenu an anchor, so it opens at the "more" icon.
    Box {
        TinyPanelIcon(Icons.Outlined.MoreHoriz, "Дополнительные действия", { moreMenu.value = true })
        // Every entry closes the menu itself after its action; the icon only opens it.
        DropdownMenu(expanded = moreMenu.value, onDismissRequest = { moreMenu.value = false }) {
            // The arguments are positional and in a different order from this function's
            // parameters. Changing either signature needs care to keep each value matched to its
            // parameter.
            LanguagePanelDropdownContent(
                originalPanel, isLive, state, onPaste, language, onClear, onReadOriginal, copy,
                enlarged, canHandleResult, onSave, onAutoSpeakVoice, moreMenu
            )
        }
    }
}
