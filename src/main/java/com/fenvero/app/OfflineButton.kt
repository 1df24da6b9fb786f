package com.fenvero.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content of the offline cancel button; the click handler is remembered once per vm instance.
 */
internal class OfflineCancelButton(private val vm: TranslatorViewModel) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        val t = "C437@24641L25,437@24620L79:MainActivity.kt#ekcqfx"
        sourceInformation(composer, t)
        // When bits 0-1 of changed equal 2 and the composer allows skipping, the earlier button is
        // kept and nothing is rebuilt.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1686488905, changed, -1, "com.fenvero.app.TranslatorApp.<anonymous>.<anonymous> (MainActivity.kt:437)")
        }
        composer.startReplaceGroup(5004770)
        sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
        // Re-create the click handler only when the view model instance changes
        val vmChanged = composer.changedInstance(vm)
        var remembered = composer.rememberedValue()
        // Composer.Empty means nothing is cached yet; otherwise the cached handler is reused, so
        // TextButton keeps receiving the same onClick object.
        if (vmChanged || remembered === Composer.Empty) {
            remembered = CancelOfflineDownloadRef(vm)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onCancel = remembered as () -> Unit
        composer.endReplaceGroup()
        // Default mask 510 leaves every parameter between onClick and content at its default
        TextButton(onCancel, null, false, null, null, null, null, null, null, `ComposableSingletons$MainActivityKt`.`lambda$_311793338`, composer, 805306368, 510)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
