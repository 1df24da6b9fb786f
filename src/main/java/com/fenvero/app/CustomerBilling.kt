/*
 * Shows a history of charges, loaded through a suspend callback, as a list of cards with a title,
 * amount and prompt, plus a button to open an attached file and the text of chat entries.
 * CustomerBillingPage wraps the body in ControlTypography with a factor of 1.3f. The body keeps
 * entries, error and loading in remembered state. loadHistory fills that state once when the
 * screen first composes and again on each refresh. openAsset copies an entry's file into the cache
 * and opens it with a viewer app, writing any failure into the same error state.
 */
package com.fenvero.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

/**
 * The amount is in millionths. BigDecimal.valueOf(micro, 6) moves the point six places left, so
 * 1234567890 becomes 1234.56789 and formats in Russian style as "1 234,56789". Six fraction digits
 * keep full precision, and trailing zeros are dropped.
 */
fun formatCustomerUnits(micro: Long) =
    NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply {
        maximumFractionDigits = 6
    }.format(BigDecimal.valueOf(micro, 6))

@Composable
fun CustomerBillingPage(
    onBack: () -> Unit,
    onLoad: suspend () -> List<JSONObject>
) {
    ControlTypography(1.3f) {
        CustomerBillingBody(onBack, onLoad)
    }
}

@Composable
private fun CustomerBillingBody(
    onBack: () -> Unit,
    onLoad: suspend () -> List<JSONObject>
) {
    val entries = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The Unit key runs the load once when the body enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadHistory(onLoad, loading, entries, error) }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← Назад") }
        ScreenTitle("История списаний")
        Text("Тексты хранятся только на этом устройстве.", fontSize = 13.sp, lineHeight = 18.sp)
        // Disabling the button while loading stops a second overlapping load from being started by
        // the button.
        OutlinedButton({ scope.launch { loadHistory(onLoad, loading, entries, error) } },
            enabled = !loading.value) {
            Text(if (loading.value) "Обновляем…" else "Обновить")
        }
        if (error.value.isNotBlank()) Text(error.value)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 24.dp)) {
            if (entries.value.isEmpty() && !loading.value) item { Text("История пуста") }
            // LazyColumn needs every key to be unique, and getString throws if an entry has no
            // "id".
            items(entries.value, key = { it.getString("id") }) { entry ->
                Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
                    ScreenTitle(entry.optString("title"))
                    // An entry with no "charged" value shows as 0.
                    Text(formatCustomerUnits(entry.optLong("charged")))
                    Text(entry.optString("prompt"))
                    if (entry.has("filePath")) {
                        FilledTonalButton({ openAsset(context, error, entry, "filePath") },
                            Modifier.fillMaxWidth()) { Text("📄 Открыть файл") }
                    }
                    if (entry.has("text") && entry.optString("type") == "chat") {
                        Text(entry.optString("text"))
                    }
                } }
            }
        }
    }
}

private fun openAsset(context: Context, error: MutableState<String>, item: JSONObject, key: String) {
    try {
        // A missing key throws here and reaches the catch below.
        val file = File(item.getString(key))
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val out = File(dir, file.name)
        // Overwriting replaces an earlier export with the same file name.
        file.copyTo(out, overwrite = true)
        // The authority, package name plus ".provider", must match a FileProvider declared in the
        // manifest, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", out)
        context.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, item.optString("mimeType", "application/octet-stream"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (_: Exception) {
        // Every failure, including a failed copy or no activity able to view the type, ends in
        // this one message.
        error.value = "Не удалось открыть файл. Возможно, на телефоне нет подходящего приложения."
    }
}

private suspend fun loadHistory(
    onLoad: suspend () -> List<JSONObject>,
    loading: MutableState<Boolean>,
    entries: MutableState<List<JSONObject>>,
    error: MutableState<String>
) {
    loading.value = true
    try {
        // The error is cleared only after a successful load. On failure the previous entries stay
        // on screen.
        entries.value = onLoad(); error.value = ""
    } catch (cause: Exception) {
        // Cancellation must propagate to the coroutine instead of being shown as an error
        if (cause is CancellationException) throw cause
        error.value = cause.message ?: "Не удалось обновить историю"
    } finally { loading.value = false }
}
