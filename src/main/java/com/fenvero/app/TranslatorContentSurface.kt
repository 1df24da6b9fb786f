/*
 * Renders the translator's top panel: a bordered, rounded surface holding the language switch
 * label and, while the keyboard is hidden, a centered status row under it. The status row pairs
 * the auto-detection result with a connection signal taken from TranslatorUiState. bareEditor
 * suppresses everything, and tight or compactPanels only shrink sizes.
 */
package com.fenvero.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The editor surface, followed by the detected-language and connection status row when the keyboard is hidden.
@Composable
internal fun TranslatorContentSurface(
    state: TranslatorUiState,
    sourceLanguage: String,
    detected: String?,
    imeVisible: Boolean,
    compactPanels: Boolean,
    tight: Boolean,
    bareEditor: Boolean,
) {
    // With bareEditor set nothing is emitted, so state and detected go unread.
    if (!bareEditor) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = White,
            border = BorderStroke(0.5.dp, Line),
        ) {
            LanguageSwitchLabel(tight, compactPanels, sourceLanguage)
        }
        if (!imeVisible) {
            // tight is checked first, so it gives a 14dp minimum even when compactPanels is also
            // set; compact alone gives 18dp, neither 29dp.
            FlowRow(
                modifier = Modifier.fillMaxWidth().heightIn(min = if (tight) 14.dp else if (compactPanels) 18.dp else 29.dp).padding(vertical = if (tight) 0.dp else 3.dp),
                horizontalArrangement = Arrangement.Center,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Detected-language label followed by the connection signal indicator.
                val detectedLabel = if (detected == null) "Автоопределение" else "Авто · ${if (detected == "zh") "китайский" else "русский"}"
                // A null detected shows the plain auto-detect text; "zh" names Chinese and any
                // other non-null code names Russian.
                Text(detectedLabel, modifier = Modifier, color = SoftInk, fontSize = 10.sp, lineHeight = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // Offline-only mode or missing configuration forces NO_SIGNAL, so connectionHealth
                // is consulted only when online and configured.
                val signal = if (state.offlineOnly) ConnectionSignal.NO_SIGNAL else if (!state.configured) ConnectionSignal.NO_SIGNAL else state.connectionHealth.signal()
                // Merging descendants lets accessibility services read bars and text as one node
                // announced with the signal label.
                Row(
                    modifier = Modifier.padding(start = 9.dp).semantics(mergeDescendants = true) { contentDescription = signal.label },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    SignalBars(signal)
                    Text(
                        signal.label,
                        color = when (signal) {
                            // This when is a value with no else, so a new ConnectionSignal
                            // constant won't compile until it gets a colour here.
                            ConnectionSignal.EXCELLENT, ConnectionSignal.GOOD -> Positive
                            ConnectionSignal.MEDIUM -> Color(0xFF9A7619)
                            ConnectionSignal.POOR, ConnectionSignal.NO_SIGNAL -> ErrorInk
                            ConnectionSignal.CHECKING -> SoftInk
                        },
                        fontSize = 9.sp,
                        lineHeight = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
