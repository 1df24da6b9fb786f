/*
 * Provides a modifier that brings a focused field into view, and asks again whenever the
 * keyboard's bottom inset changes while the field keeps focus.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.delay

@Composable
fun Modifier.keepFocusedFieldVisible(): Modifier {
    val requester = remember { BringIntoViewRequester() }
    val focused = remember { mutableStateOf(false) }
    val keyboardHeight = WindowInsets.ime.getBottom(LocalDensity.current)
    // Re-run whenever focus or the keyboard inset changes.
    LaunchedEffect(focused.value, keyboardHeight) {
        if (focused.value) {
            delay(300)
            requester.bringIntoView()
        }
    }
    return bringIntoViewRequester(requester)
        .onFocusChanged { focused.value = it.isFocused }
}
