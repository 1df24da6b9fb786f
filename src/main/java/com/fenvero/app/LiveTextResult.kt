package com.fenvero.app

/**
 * Translation always goes through the offline engine, whatever the network state.
 */
private suspend fun TranslatorViewModel.liveTextResult(
    source: String,
): TranslationResult =
    offline.translate(source)
