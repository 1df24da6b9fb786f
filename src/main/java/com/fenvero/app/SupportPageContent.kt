/*
 * Adapts the app's tab and UI state for the support page: it passes on the account's email and a
 * callback that switches the tab to Settings.
 */
package com.fenvero.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun SupportPageContent(
    tab: MutableState<Tab>,
    state: State<TranslatorUiState>,
) {
    // Reading state here ties this content to UI state changes; only the account email is
    // passed on to SupportPage.
    val email = state.value.account.email
    // Re-create the callback only when the tab state object changes
    val openSettings = remember(tab) { { tab.value = Tab.Settings } }
    SupportPage(email, openSettings)
}
