package com.fenvero.app

private suspend fun TranslatorViewModel.downloadOfflineWithProgress(generation: Long) {
    offline.download { ready ->
        // Progress from a superseded download is ignored.
        if (generation == offlineDownloadGeneration) {
            // Each ready direction adds 50 percent. For example, 1 ready gives 50 and 2 ready
            // gives 100.
            _ui.value = _ui.value.copy(
                statusText = "$ready из 2 направлений готово",
                offlineReadyCount = ready,
                downloadProgress = ready * 50,
            )
        }
    }
}
