/*
 * Jumps the cards back to the top while recording. Otherwise it does nothing.
 */
package com.fenvero.app

import androidx.compose.foundation.ScrollState

private suspend fun scrollCardsWhileRecording(uiState: TranslatorUiState, cardsScroll: ScrollState) {
    if (uiState.recording) cardsScroll.scrollTo(0)
}
