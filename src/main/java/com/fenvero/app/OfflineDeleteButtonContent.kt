/*
 * Fills the row of a button that deletes downloaded models with a leading indicator and a fixed
 * label. The indicator is a small spinner while state.offlineDeleting is true and a trash icon
 * otherwise. Both are 18 dp, so the label keeps its place when they swap.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
@Composable
internal fun RowScope.OfflineDeleteButtonContent(
    state: TranslatorUiState,
) {
    if (state.offlineDeleting) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
    // The icon has no content description because the text label beside it names the action.
    Spacer(Modifier.width(8.dp))
    Text("Удалить скачанные модели")
}
