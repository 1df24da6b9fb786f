/*
 * Draws the history row of a settings screen: a title and entry count on the left, and a button on
 * the right that hands clearing to the caller.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads only state.history.size and reports taps through onClearHistory, so the caller must change
 * state for the shown count to update.
 */
@Composable
internal fun SettingsHistoryContent(
    state: TranslatorUiState,
    onClearHistory: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(19.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all the width the button leaves, which keeps the button
        // at the row's end despite Arrangement.Start.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "История переводов",
                color = Ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The count is read on each recomposition, so three history items show "… · 3
            // записей".
            Text(
                text = "Хранится локально · ${state.history.size} записей",
                color = SoftInk,
                fontSize = 12.sp
            )
        }
        // onClearHistory runs directly on tap, with no confirmation step here.
        TextButton(onClick = onClearHistory) { Text("Очистить") }
    }
}
