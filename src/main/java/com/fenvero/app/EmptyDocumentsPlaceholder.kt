/*
 * Builds a full-screen, centered placeholder column with a document icon, a title and a hint line,
 * using the shared Ink and SoftInk colors.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Placeholder shown while there are no documents. */
internal object EmptyDocumentsPlaceholder {
    /**
     * Held as a composable lambda value, so callers can pass it along as content; fillMaxSize plus
     * Center arrangement centers the group in whatever space it gets.
     */
    val content: @Composable () -> Unit = {
        Column(
            Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The null content description makes the icon decorative, so screen readers skip it
            // and read only the texts.
            Icon(Icons.Outlined.Description, null, tint = SoftInk, modifier = Modifier.size(38.dp))
            Text("Ваши документы", color = Ink, fontSize = 17.sp, modifier = Modifier.padding(top = 12.dp))
            // Smaller 13 sp SoftInk text marks this hint as secondary to the title above.
            Text(
                "Здесь появятся загруженные документы и готовые переводы",
                color = SoftInk,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
