/*
 * Renders offline download status as a caption, a bar and a note, all reading one shared
 * TranslatorUiState.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun OfflineProgressContent(state: State<TranslatorUiState>) {
    // Reading through the delegate makes this composable recompose whenever the state changes.
    val uiState by state
    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        // The remaining count is two minus the ready directions. For example, one ready direction
        // shows "осталось 1 из 2".
        Text(
            text = "${uiState.offlineDownloadProgress}% направлений готово · осталось ${2 - uiState.offlineReadyDirections} из 2",
            color = Ink
        )
        // A percent of 0–100 is scaled to 0..1, so 50 becomes 0.5.
        LinearProgressIndicator(
            progress = { uiState.offlineDownloadProgress / 100f },
            modifier = Modifier.fillMaxWidth(),
            color = Positive
        )
        // The note says the percent counts ready directions, not megabytes.
        Text(
            text = "Процент — доля готовых направлений, не скачанные МБ. Отмена прекращает ожидание, но ML Kit может продолжить загрузку.",
            color = SoftInk,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }
}
