/*
 * Renders the voice section of the settings screen as one vertical column of labelled switches and
 * note lines, driven entirely by a TranslatorUiState snapshot. Each switch shows a value read from
 * that state and reports the toggled value through the matching callback, so nothing is stored
 * here. The caller must hand in a new state for a switch to visibly change. The verifiedVoiceMode
 * flag also shapes the layout: it disables the streaming switch and removes the male-voice row.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no mutable fields. The state and the four callbacks are fixed per instance, so a new state
 * needs a new instance or a recomposition that passes one in.
 */
internal class SettingsPageVoiceContent(
    private val state: TranslatorUiState,
    private val onVerifiedVoice: (Boolean) -> Unit,
    private val onRealtimeVoice: (Boolean) -> Unit,
    private val onAutoSpeakVoice: (Boolean) -> Unit,
    private val onPreferMaleVoice: (Boolean) -> Unit
) {
    /**
     * Must be called from a composition. It reads state directly, so updates to the shown values
     * depend on how the caller supplies that state.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        // The weight(1f) on the inner column gives the text all width not taken by the switch,
        // which keeps the switch at the row's end and lets long descriptions wrap.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Быстрый голосовой перевод", fontWeight = FontWeight.SemiBold, color = Ink)
                Text("Голос поступает потоком после отпускания. Исходный текст и перевод допечатываются независимо от озвучки.", color = SoftInk, fontSize = 12.sp)
            }
            // This switch shows verifiedVoiceMode, which the later rows check, so toggling it also
            // changes what appears below.
            Switch(checked = state.verifiedVoiceMode, onCheckedChange = onVerifiedVoice)
        }
        Text(
            "Используется один постоянный голос. Автоопределение пола говорящего пока не реализовано.",
            color = SoftInk,
            fontSize = 11.sp
        )

        Spacer(Modifier.height(12.dp))
        Text("Потоковый перевод", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Ink)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Потоковый перевод", fontWeight = FontWeight.SemiBold, color = Ink)
                Text("Начинает переводить до окончания речи", color = SoftInk, fontSize = 12.sp)
            }
            // While verifiedVoiceMode is true, this switch still shows state.realtimeVoice but
            // cannot be toggled. Its stored value is left as it is.
            Switch(
                checked = state.realtimeVoice,
                onCheckedChange = onRealtimeVoice,
                enabled = !state.verifiedVoiceMode
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Произносить перевод после отпускания", fontWeight = FontWeight.SemiBold, color = Ink)
                Text("RU → 中文 и 中文 → RU · потоковый голос после отпускания", color = SoftInk, fontSize = 12.sp)
            }
            Switch(checked = state.autoSpeakAfterVoice, onCheckedChange = onAutoSpeakVoice)
        }
        // This spacer is added in both modes, so when the row below is hidden it sits directly
        // before the next 10.dp spacer, leaving a 20.dp gap.
        Spacer(Modifier.height(10.dp))
        // Unlike the streaming switch, this row is left out of the composition entirely when
        // verifiedVoiceMode is true, rather than shown disabled.
        if (!state.verifiedVoiceMode) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Мужской / более низкий голос", fontWeight = FontWeight.SemiBold, color = Ink)
                    Text(
                        "Системная озвучка: возможна дополнительная задержка. Мужской голос зависит от установленных TTS-пакетов.",
                        color = SoftInk,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }
                Switch(checked = state.preferMaleVoice, onCheckedChange = onPreferMaleVoice)
            }
        }
        Spacer(Modifier.height(10.dp))
        // The latency summary is shown exactly as the state supplies it, with no formatting here.
        Text(state.latencySummary, color = SoftInk, fontSize = 11.sp, lineHeight = 17.sp)
        Text(
            text = "Автонаправление определяется по частичным субтитрам. Короткие неоднозначные слова могут перейти в обычный режим.",
            color = SoftInk,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }
    }

}
