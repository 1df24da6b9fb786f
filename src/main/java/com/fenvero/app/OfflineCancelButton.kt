package com.fenvero.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content of the offline cancel button; the click handler is remembered once per vm instance.
 */
@Composable
internal fun OfflineCancelButton(vm: TranslatorViewModel) {
    // Re-create the click handler only when the view model instance changes, so TextButton keeps
    // receiving the same onClick object.
    val onCancel = remember(vm) { CancelOfflineDownloadRef(vm) }
    TextButton(onCancel) { Text("Отменить") }
}
