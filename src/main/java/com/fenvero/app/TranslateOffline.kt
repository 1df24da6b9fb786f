package com.fenvero.app

internal suspend fun TranslatorViewModel.translateOffline(source: String): TranslationResult =
    offline.translate(source)
