package com.fenvero.app

/**
 * Suspends until the offline store reports how many directions are ready.
 */
private suspend fun TranslatorViewModel.awaitReadyDirectionCount(): Int = offline.readyDirectionCount()
