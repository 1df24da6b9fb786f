package com.fenvero.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun TranslatorViewModel.downloadOffline(generation: Long) {
    try {
        withContext(Dispatchers.IO) { offline.downloadOfflineModels(generation = generation) }
        // A newer generation may have started meanwhile; only the current one reports readiness.
        if (generation == offlineDownloadGeneration) {
            _ui.value = _ui.value.copy(
                status = "Русский и китайский доступны офлайн",
                offlineReady = true,
                offlineModelsReady = 2,
                offlineProgressPercent = 100,
            )
        }
    } catch (cancelled: CancellationException) {
        // A cancelled download ends quietly; the state is reset below.
    } catch (e: Exception) {
        if (generation == offlineDownloadGeneration) {
            _ui.value = _ui.value.copy(error = "Не удалось загрузить офлайн-модели: ${e.message}")
        }
    } finally {
        // Only the still-current run clears the job and busy flag, so a superseded download cannot
        // reset a newer one.
        if (generation == offlineDownloadGeneration) {
            offlineDownloadJob = null
            _ui.value = _ui.value.copy(offlineBusy = false)
        }
    }
}
