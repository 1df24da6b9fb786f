package com.fenvero.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class TranslatorViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SecureSettings(application)
    private val api = TranslationApi(settings)
    private val _ui = MutableStateFlow(TranslatorUiState())

    fun clearHistory() {
        settings.clearHistory()
        _ui.value = _ui.value.copy(current = null, history = emptyList(), status = "История очищена")
    }

    fun showHistory(entry: TranslationResult) { _ui.value = _ui.value.copy(current = entry, error = "") }
    

    fun translate(text: String, forceOffline: Boolean = false, fromVoice: Boolean = false, clearPrevious: Boolean = false) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) { _ui.value = _ui.value.copy(error = "Введите текст для перевода"); return }
        // A second request is ignored while a translation or recording is in progress, so taps
        // during a running call never start parallel jobs.
        if (_ui.value.busy || _ui.value.recording) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy= true, error = "", status = "Переводим…", current = if (clearPrevious) null else _ui.value.current)
            try {
                // Text with letters must be in one of the supported languages
                if (trimmed.any { it.isLetter() }) {
                    // The offline translator doubles as a language check: a null result aborts
                    // before any network call.
                    val direct = withContext(Dispatchers.IO) { translateOffline(trimmed) }
                    if (direct == null) throw IllegalStateException("Поддерживаются только русский и китайский языки")
                }
                val raw = if (!forceOffline && api.onlineAvailable()) {
                    if (settings.verifiedVoiceMode) api.finalText(trimmed) else api.translate(trimmed)
                } else {
                    withContext(Dispatchers.IO) { translateResult(trimmed) }
                }
                present(validateTranslation(raw), fromVoice)
            } catch (error: Exception) {
                // Unreachable-host, refused-connection and interrupted-I/O errors, plus any
                // message mentioning a timeout, get the retry hint; other errors show their own
                // message.
                val timeout = error is InterruptedIOException || error is UnknownHostException || error is ConnectException || error.message?.contains("timeout", ignoreCase = true) == true
                _ui.value = _ui.value.copy(error = if (timeout) "Связь не ответила. Текст оставлен — проверьте интернет и нажмите «Перевести» ещё раз" else (error.message ?: "Перевод не получен"))
            } finally {
                // Runs even after a failure, so busy never stays set and blocks later
                // translations.
                _ui.value = _ui.value.copy(busy= false)
            }
        }
    }

}
