/*
 * Renders a panel for entering a service access token, saving it and checking the connection. The
 * caller owns the token and all state: the field reports edits through onToken, and the buttons
 * only call onSave and onCheck. Whether the check button is enabled, its progress label and the
 * result line all come from TranslatorUiState, so a check's outcome appears only after the caller
 * updates that state.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("FunctionName")
@Composable
internal fun ConnectionSettingsContent(
    token: String,
    onToken: (String) -> Unit,
    onSave: () -> Unit,
    state: TranslatorUiState,
    onCheck: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Подключение сервиса перевода", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Настройте доступ к переводу. Адрес сервиса не отображается.", color = SoftInk, fontSize = 12.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(13.dp))
        // The field is controlled: it shows only the token the caller passes back, so typing has
        // no visible effect unless onToken feeds the new text back. Input is masked and kept to
        // one line.
        OutlinedTextField(token, onToken, Modifier.fillMaxWidth(), label = { Text("Доступ к сервису") }, placeholder = { Text("Не обязательно для пакетной загрузки", fontSize = 12.sp) }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        Spacer(Modifier.height(12.dp))
        Button(onSave, Modifier.fillMaxWidth(), shape = RoundedCornerShape(13.dp)) {
            Text("Сохранить")
        }
        Spacer(Modifier.height(8.dp))
        // Checking needs a saved configuration and is blocked while a check runs, so repeated taps
        // cannot start a second check. For example, configured=true with checkingConnection=true
        // disables the button and shows the spinner label.
        OutlinedButton(onCheck, Modifier.fillMaxWidth(), enabled = state.configured && !state.checkingConnection, shape = RoundedCornerShape(13.dp)) {
            if (state.checkingConnection) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Проверяем")
            } else {
                Text("Проверить подключение")
            }
        }
        // The last check's result text is shown exactly as the state holds it, below both buttons.
        Text(state.connectionCheck, color = SoftInk, fontSize = 12.sp, lineHeight = 18.sp)
    }
}
