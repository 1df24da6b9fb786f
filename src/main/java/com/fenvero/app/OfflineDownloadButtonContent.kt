/*
 * Fills the row of a download button with an icon and a label chosen from
 * state.offlineDownloadedThisSession. After packages were downloaded in this session, the label
 * offers to refresh them. Otherwise it offers the Russian and Chinese download.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
@Composable
internal fun RowScope.OfflineDownloadButtonContent(
    state: TranslatorUiState,
) {
    // The icon is decorative, so contentDescription is null and the label carries the meaning.
    Icon(
        Icons.Outlined.Download,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(9.dp))
    Text(
        if (state.offlineDownloadedThisSession) {
            "Пакеты загружены · обновить"
        } else {
            "Скачать RU + 中文"
        }
    )
}
