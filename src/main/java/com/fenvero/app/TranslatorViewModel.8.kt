package com.fenvero.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TranslatorViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var api: TranslationApi
    private lateinit var _ui: MutableStateFlow<TranslatorUiState>

    fun selectPhoto(uri: Uri) {
        // Selection is ignored while a translation or recording is running.
        if (_ui.value.busy || _ui.value.recording) return
        // The preview loads asynchronously, so the old preview and asset are cleared first.
        _ui.value = _ui.value.copy(
            selectedPhoto = uri,
            photoPreview = null,
            error = "",
            photoAsset = null,
            status = "Загружаем фото…"
        )
        viewModelScope.launch {
            try {
                val preview = VisualTranslation(getApplication(), api).previewPhoto(uri)
                if (_ui.value.selectedPhoto == uri) {
                    _ui.value = _ui.value.copy(photoPreview = preview, status = "Фото готово к переводу")
                } else {
                    // Another photo was selected while this preview was loading
                    preview.recycle()
                }
            } catch (e: Exception) {
                // Rethrow cancellation so a cancelled scope is not reported as a photo error.
                if (e is CancellationException) throw e
                // Only report the failure if this photo is still selected, so a stale error never
                // clears a newer choice.
                if (_ui.value.selectedPhoto == uri) {
                    _ui.value = _ui.value.copy(selectedPhoto = null, error = e.message ?: "Фото не открыто")
                }
            }
        }
    }

    fun translateSelectedPhoto() {
        val uri = _ui.value.selectedPhoto ?: return
        translatePhoto(uri)
    }

    fun selectDocument(asset: TranslatedAsset) {
        if (_ui.value.busy) return
        _ui.value = _ui.value.copy(
            documentAsset = asset
        )
    }

    fun translatePhoto(uri: Uri) = translateVisual(uri, photo = true)

    fun translateDocument(uri: Uri) = translateVisual(uri, photo = false)

    private fun translateVisual(uri: Uri, photo: Boolean) {
        if (_ui.value.busy || _ui.value.recording) return
        // Checked before launching so busy is never set when translation cannot start; the message
        // depends on offline-only mode.
        if (!api.onlineAvailable()) {
            _ui.value = _ui.value.copy(
                error = if (_ui.value.offlineOnly)
                    "Фото и документы переводятся онлайн. Отключите режим «Только офлайн» в настройках"
                else
                    "Для перевода фото и документов нужны интернет и подключённый сервер"
            )
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(
                busy = true,
                error = "",
                status = if (photo) "Переводим надписи на фото…" else "Читаем документ…",
                photoAsset = if (photo) null else _ui.value.photoAsset,
                documentAsset = if (photo) _ui.value.documentAsset else null
            )
            try {
                try {
                    val result = VisualTranslation(getApplication(), api).run {
                        if (photo) photo(uri) else document(uri) { progress ->
                            viewModelScope.launch { updateProgress(progress) }
                        }
                    }
                    _ui.value = if (photo) {
                        _ui.value.copy(photoAsset = result, status = "Фото переведено")
                    } else {
                        _ui.value.copy(
                            documentAsset = result,
                            documentAssets = (listOf(result) + _ui.value.documentAssets)
                                .take(20),
                            status = "Документ переведён"
                        )
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    _ui.value = _ui.value.copy(error = e.message ?: "Файл не переведён")
                }
            } finally {
                // Runs on success, error and cancellation, so busy never stays stuck true.
                _ui.value = _ui.value.copy(busy = false)
            }
        }
    }

}
