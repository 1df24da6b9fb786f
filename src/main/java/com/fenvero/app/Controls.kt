package com.fenvero.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Caps the font scale of its content, so large system fonts do not break controls. */
@Composable
fun ControlTypography(maxFontScale: Float, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, density.fontScale.coerceAtMost(maxFontScale)),
        content = content,
    )
}

@Composable
fun ScreenTitle(text: String) {
    Text(text, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 6.dp))
}

/** Five bars, as many filled as the signal has. */
@Composable
fun SignalBars(signal: ConnectionSignal) {
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(1.dp)) {
        for (bar in 1..5) {
            Box(
                Modifier.width(3.dp).height((2 + bar * 2).dp)
                    .background(if (bar <= signal.bars) Ink else Line, RoundedCornerShape(1.dp))
            )
        }
    }
}

@Composable
fun TinyPanelIcon(icon: ImageVector, contentDescription: String, onClick: () -> Unit, enabled: Boolean = true) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(34.dp)) {
        Icon(icon, contentDescription, tint = if (enabled) Ink else Line, modifier = Modifier.size(18.dp))
    }
}

@Composable
fun IconMenuLabel(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = SoftInk, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(text)
    }
}

@Composable
fun SpeedLabel(value: Float) {
    Text("%.1f×".format(Locale.ROOT, value))
}

/** Every tab but billing, which opens from the profile; the row scrolls on narrow screens. */
@Composable
fun BottomTabs(current: Tab, onSelect: (Tab) -> Unit) {
    Surface(color = White, shadowElevation = 6.dp) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
            Tab.entries.filter { it != Tab.Billing }.forEach { tab ->
                val color = if (tab == current) DeepSea else SoftInk
                Column(
                    Modifier.widthIn(min = 72.dp).clickable { onSelect(tab) }.padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(tab.icon, null, tint = color, modifier = Modifier.size(22.dp))
                    Text(tab.title, color = color, fontSize = 11.sp, fontWeight = if (tab == current) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}

/** Placeholder while the panel's editor is empty, then the field itself. */
@Composable
fun LanguagePanelEditorDecoration(
    copy: LanguagePanelCopy,
    compact: Boolean,
    extraCompact: Boolean,
    language: String,
    readingFontSize: Int,
    innerTextField: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxWidth().padding(vertical = if (extraCompact) 0.dp else if (compact) 2.dp else 4.dp)) {
        if (copy.text.isEmpty()) {
            Text(if (language == "zh") "输入中文…" else "Введите текст…", color = SoftInk, fontSize = readingFontSize.sp)
        }
        innerTextField()
    }
}

@Composable
fun ErrorBanner(message: String, onDismiss: () -> Unit) {
    Surface(color = ErrorInk, shape = RoundedCornerShape(14.dp), shadowElevation = 4.dp) {
        Row(Modifier.padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, color = White, fontSize = 13.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) {
                Icon(Icons.Outlined.Close, "Закрыть", tint = White)
            }
        }
    }
}
