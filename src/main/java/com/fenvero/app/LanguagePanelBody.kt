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
    moreMenu: androidx.compose.runtime.MutableState<Boolean>,
    onPaste: (String) -> Unit,
    onReadOriginal: (String, String) -> Unit,
    enlarged: androidx.compose.runtime.MutableState<Boolean>,
    onSave: () -> Unit,
    onAutoSpeakVoice: (Boolean) -> Unit
) {
    // A hidden header removes the whole row, including the "…" menu and its actions.
    if (!headerHidden) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (extraCompact) 28.dp else 40.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Any language other than "ru" gets the Chinese label. Translation panels add the
            // suffix after the language name.
            Text(
                text = "${if (language == "ru") "РУССКИЙ" else "中文"}${if (originalPanel) "" else " · ПЕРЕВОД"}",
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
                maxLines = 1
            )
            // Clearing and editing stay disabled while live input is running or the translator is
            // busy, as does the Clear item in the menu.
            if (originalPanel && userEditing) {
                TinyPanelIcon(
                    Icons.Outlined.Close,
                    "Очистить текст",
                    { onClear(language) },
                    !isLive && !state.busy
                )
            } else if (originalPanel) {
                // Opens the editor with the finished result's source text, or with the panel's
                // current text when there is no result yet.
                TinyPanelIcon(
                    Icons.Outlined.Edit,
                    "Редактировать оригинал",
                    { onEditor(language, complete?.sourceText ?: copy.text) },
                    !isLive && !state.busy
                )
            } else {
                // canHandleResult drives only the enabled look. A click while complete is null
                // does nothing.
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
            moreActionsMenu(
                moreMenu, onPaste, originalPanel, language, isLive, state, onClear,
                onReadOriginal, copy, enlarged, onAutoSpeakVoice, onSave
            )
        }
    }
}

/** Меню дополнительных действий ("…" панели). */
@Composable
private fun moreActionsMenu(
    moreMenu: androidx.compose.runtime.MutableState<Boolean>,
    onPaste: (String) -> Unit,
    originalPanel: Boolean,
    language: String,
    isLive: Boolean,
    state: TranslatorUiState,
    onClear: (String) -> Unit,
    onReadOriginal: (String, String) -> Unit,
    copy: LanguagePanelCopy,
    enlarged: androidx.compose.runtime.MutableState<Boolean>,
    onAutoSpeakVoice: (Boolean) -> Unit,
    onSave: () -> Unit
) {
    Box {
        TinyPanelIcon(Icons.Outlined.MoreHoriz, "Дополнительные действия", { moreMenu.value = true })
        // Every item closes the menu itself after its action; the icon only opens it.
        DropdownMenu(expanded = moreMenu.value, onDismissRequest = { moreMenu.value = false }) {
            if (originalPanel) {
                DropdownMenuItem(text = { Text("Вставить текст") }, onClick = { onPaste(language); moreMenu.value = false })
                DropdownMenuItem(text = { Text("Очистить текст") }, enabled = !isLive && !state.busy, onClick = { onClear(language); moreMenu.value = false })
            } else {
                // If nothing has been spoken yet for this language, an empty string is passed to
                // onReadOriginal.
                DropdownMenuItem(text = { Text("Повторить последнее слово") }, onClick = { onReadOriginal(language, state.lastSpoken[language].orEmpty()); moreMenu.value = false })
            }
            // Bold can only be toggled while the text display is visible.
            DropdownMenuItem(enabled = copy.displayVisible, text = { Text(if (copy.bold) "Выключить жирный шрифт" else "Включить жирный шрифт") }, onClick = { copy.bold = !copy.bold; moreMenu.value = false })
            DropdownMenuItem(text = { Text(if (enlarged.value) "Вернуть размер панелей" else "Увеличить панель") }, onClick = { enlarged.value = !enlarged.value; moreMenu.value = false })
            if (originalPanel) {
                // Turning automatic translation on or off always switches automatic voice off as
                // well. It writes copy.autoSpeakVoice directly and does not call onAutoSpeakVoice,
                // so that callback only runs from the next item.
                DropdownMenuItem(text = { Text(if (copy.autoModel) "Убрать автоперевод после паузы" else "Автоперевод после паузы") }, onClick = { copy.autoModel = !copy.autoModel; copy.autoSpeakVoice = false; moreMenu.value = false })
                // The flag is not flipped here. The negated value goes to onAutoSpeakVoice, and
                // the caller decides what to store.
                DropdownMenuItem(text = { Text(if (copy.autoSpeakVoice) "Остановить авто-голос" else "Авто-голос после паузы") }, onClick = { onAutoSpeakVoice(!copy.autoSpeakVoice); moreMenu.value = false })
                DropdownMenuItem(text = { Text("Разговорник") }, onClick = { copy.showPhrasebook = true; moreMenu.value = false })
                DropdownMenuItem(text = { Text("Анализ языка") }, onClick = { copy.showAnalysis = true; moreMenu.value = false })
            }
            DropdownMenuItem(enabled = !isLive && !state.busy, text = { Text("Сохранить прошлое слово") }, onClick = { onSave(); moreMenu.value = false })
        }
    }
}
