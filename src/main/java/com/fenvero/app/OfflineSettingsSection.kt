/*
 * Draws the offline translation settings block from one TranslatorUiState snapshot and four
 * callbacks. invoke() lays out, top to bottom, a heading and hint, an offline-only switch, a
 * progress line and bar, a download or cancel button, a delete button and a closing note. Every
 * user action is passed straight to a callback and nothing here changes state, so the screen only
 * changes when the owner supplies a new state. Whether download or cancel is shown depends on
 * state.offlineDownloading, and the buttons are disabled while a download or delete is running.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class OfflineSettingsSection(
    private val state: TranslatorUiState,
    private val onCancelDownload: () -> Unit,
    private val onDownload: () -> Unit,
    private val onDeleteOffline: () -> Unit,
    private val onOfflineOnly: (Boolean) -> Unit,
) {
    /**
     * As an operator, invoke lets the caller render the section by calling the instance like a
     * composable function, for example section().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Автономный перевод", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Скачайте языковые модели по Wi-Fi до поездки. Без сети перевод может быть менее точным.",
                color = SoftInk,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(13.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Только офлайн", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("Ничего не отправлять на сервер", color = SoftInk, fontSize = 12.sp)
                }
                // The switch shows state.offlineOnly and only reports the new value through
                // onOfflineOnly, so it stays where it is until the owner passes in an updated
                // state.
                Switch(
                    checked = state.offlineOnly,
                    onCheckedChange = onOfflineOnly,
                )
            }
            Spacer(Modifier.height(11.dp))
            // The remaining count is 2 minus the ready directions. For example, with
            // offlineReadyDirections = 1 and progress 50, this reads "50% готово · осталось 1 из 2
            // направлений".
            Text(
                "${state.offlineDownloadProgress}% готово · осталось ${2 - state.offlineReadyDirections} из 2 направлений",
                color = SoftInk,
                fontSize = 12.sp,
            )
            // The bar takes a lambda returning a fraction, so a percent of 50 becomes 0.5f. Keying
            // remember on state rebuilds the lambda whenever a different state object arrives, so
            // the bar never reads an old snapshot.
            val downloadProgress = remember(state) { { state.offlineDownloadProgress / 100f } }
            LinearProgressIndicator(
                progress = downloadProgress,
                modifier = Modifier.fillMaxWidth(),
                color = Positive,
            )
            Text(
                "Проценты отражают количество готовых направлений, а не скачанные мегабайты.",
                color = SoftInk,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(11.dp))
            // While a download runs, only the cancel button is offered, with a small square in
            // ErrorInk drawn as its icon. Otherwise the download button appears and is disabled
            // during a delete.
            if (state.offlineDownloading) {
                OutlinedButton(
                    onClick = onCancelDownload,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 49.dp),
                    shape = RoundedCornerShape(13.dp),
                ) {
                    Surface(Modifier.size(12.dp), shape = RoundedCornerShape(3.dp), color = ErrorInk) {}
                    Spacer(Modifier.width(8.dp))
                    Text("Остановить скачивание", fontSize = 14.sp, color = ErrorInk)
                }
                // This warns the user that cancelling may not stop the transfer already under way.
                Text(
                    "Загрузка ML Kit может продолжиться в фоне после отмены. Для остановки передачи отключите сеть.",
                    color = ErrorInk,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            } else {
                OutlinedButton(
                    onClick = onDownload,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 49.dp),
                    enabled = !state.offlineDeleting,
                    shape = RoundedCornerShape(13.dp),
                ) {
                    OfflineDownloadButtonContent(state)
                }
            }
            // Delete is enabled only when neither a download nor a delete is running, so the two
            // operations are never started together from this screen.
            OutlinedButton(
                onClick = onDeleteOffline,
                modifier = Modifier.fillMaxWidth().heightIn(min = 47.dp),
                enabled = !state.offlineDownloading && !state.offlineDeleting,
                shape = RoundedCornerShape(13.dp),
            ) {
                OfflineDeleteButtonContent(state)
            }
            Text(
                "Офлайн-текст использует ML Kit. Он не предоставляет немедленную отмену сетевой загрузки. Удаление языковых пакетов не очищает историю переводов.",
                modifier = Modifier.padding(top = 11.dp),
                color = SoftInk,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
