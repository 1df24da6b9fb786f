/*
 * Draws a full-width, centered label that shows the current translation direction, with a down
 * arrow after the text. The arrow only hints at a menu: the row has no click handling of its own.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LanguageSwitchLabel(tight: Boolean, compactPanels: Boolean, sourceLanguage: String) {
    // The minimum height is chosen in order, and tight wins over compactPanels: tight gives 24dp,
    // otherwise compactPanels gives 30dp, otherwise 38dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (tight) 24.dp else if (compactPanels) 30.dp else 38.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the exact value "zh" puts Chinese first. Any other source language, including an
        // empty one, shows Russian first.
        Text(
            text = if (sourceLanguage == "zh") "中文  ⇄  Русский" else "Русский  ⇄  中文",
            color = Ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )
        // The null contentDescription keeps screen readers off the icon, so the text alone
        // announces the direction.
        Icon(
            Icons.Outlined.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(16.dp),
            tint = SoftInk
        )
    }
}
