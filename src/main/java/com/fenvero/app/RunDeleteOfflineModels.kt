package com.fenvero.app

/**
 * Deletes the downloaded offline models and suspends until that finishes.
 */
private suspend fun TranslatorViewModel.runDeleteOfflineModels() {
    offline.deleteModels()
}
