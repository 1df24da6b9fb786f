/*
 * Shows the bottom tabs for the tab held in shared state, hiding them while the keyboard is
 * visible, and writes each chosen tab back into that state.
 */
package com.fenvero.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TranslatorBottomBar(
    private val keyboardVisible: Boolean,
    private val tabState: MutableState<Tab>
) {
    @Composable
    fun Content() {
        // Вкладки скрываются, пока видна клавиатура.
        if (!keyboardVisible) BottomTabs(tabState.value) {
            tabState.value = it
        }
    }
}
