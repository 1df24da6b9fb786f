/*
 * Draws one filter chip per entry in speeds and sends the tapped chip's value to the callback. A
 * chip counts as selected when its value is within 0.01 of the current speed, so 1.0 matches 1.004
 * but not 1.25.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class SpeedChips(
    private val speeds: List<Float>,
    private val speed: Float,
    private val onTranslationSpeechSpeed: (Float) -> Unit
) {
    /**
     * This is an extension on FlowRowScope, so it can only be called inside a FlowRow. Each click
     * lambda is remembered per callback and value.
     */
    @Composable
    fun FlowRowScope.Content() {
        // Метки скорости для выбора TTS-скорости перевода.
        speeds.forEach { value ->
            FilterChip(
                selected = abs(speed - value) < 0.01f, // Float-погрешность.
                onClick = remember(onTranslationSpeechSpeed, value) {
                    { onTranslationSpeechSpeed(value) }
                },
                label = { SpeedLabel(value) },
                modifier = Modifier.widthIn(min = 64.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = DeepSea,        // фон выбранного чипа
                    selectedLabelColor = White               // цвет текста выбранного
                )
            )
        }
    }
}
