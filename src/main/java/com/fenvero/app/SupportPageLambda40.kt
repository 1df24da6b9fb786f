package com.fenvero.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SupportPageLambda40(
    private val tab: MutableState<Tab>,
    private val state: State<TranslatorUiState>,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        val t = "C389@21471L18,389@21395L95:MainActivity.kt#ekcqfx"
        sourceInformation(composer, t)
        // When bits 0-1 of changed equal 2 and the composer allows skipping, the previous output
        // is reused and nothing below runs.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1599857449, changed, -1, "com.fenvero.app.TranslatorApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:389)")
        }
        // Reading state here ties this lambda to UI state changes; only the account email is
        // passed on to SupportPage.
        val email = `TranslatorApp$lambda$3`(state).account.email
        // The replace group keeps the remembered callback tied to this call site across
        // recompositions.
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // Re-create the callback only when the tab state object changes
        val tabChanged = composer.changed(tab)
        var remembered = composer.rememberedValue()
        // Composer.Empty means nothing is remembered yet, as on the first composition.
        if (tabChanged || remembered === Composer.Empty) {
            remembered = {
                `TranslatorApp$lambda$13`(tab, Tab.Settings)
            }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val openSettings = remembered as () -> Unit
        composer.endReplaceGroup()
        SupportPage(email, openSettings, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
