/*
 * Scrolls the cards back to the top once keyboard scrolling is enabled and the user is editing.
 */
package com.fenvero.app

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos

private suspend fun scrollCardsForKeyboard(
    scrollKeyboardContent: Boolean,
    userEditing: Boolean,
    cardsScroll: ScrollState
) {
    if (scrollKeyboardContent && userEditing) {
        // This suspends until the next frame before scrolling.
        withFrameNanos { }
        cardsScroll.scrollTo(0)
    }
}
