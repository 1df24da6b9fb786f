/*
 * Measures a two-line sample at a fixed 20sp size with 24sp line height. From that it works out
 * how far the font scale can grow before those two lines overflow the box's height, and limits the
 * result by a ceiling based on screen width. It then provides LocalDensity again, with the system
 * font scale clamped to that limit, and builds the panel contents inside it, so every sp size
 * below renders at the clamped scale. The class only forwards its inputs. It is invoked with a
 * BoxWithConstraints scope so the height limit is known.
 */
package com.fenvero.app

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Provides the panel content with a font scale capped so that two reading lines fit the
 * available height, and by screen width: 1.5× below 360dp, 1.75× below 600dp, 2× otherwise.
 */
internal class LanguagePanelBoxContent(
    private val originalPanel: Boolean,
    private val canType: Boolean,
    private val headerHidden: Boolean,
    private val extraCompact: Boolean,
    private val compact: Boolean,
    private val copy: LanguagePanelCopy,
    private val visibleEditorValue: TextFieldValue,
    private val readingFontSize: Int,
    private val editorImeVisible: Boolean,
    private val state: TranslatorUiState,
    private val editorBringIntoView: BringIntoViewRequester,
    private val onCompositionChanged: (TextRange?) -> Unit,
    private val onEditor: (String, String) -> Unit,
    private val language: String,
    private val keyboardFocus: FocusRequester,
    private val userEditing: Boolean,
    private val editorValue: MutableState<TextFieldValue>,
    private val isLive: Boolean,
    private val partialSourceLanguage: String?
) {
    /**
     * Recomputes the cap on every composition from the scope's current constraints and the current
     * configuration.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Read before any override, so both the measurement and the new density start from the
        // real pixel density and the user's font scale.
        val readingDensity = LocalDensity.current
        val readingMeasurer = rememberTextMeasurer()
        // Two lines measured at unscaled font size to find how far the font can scale up
        val twoLineReadingLayout = readingMeasurer.measure(
            text = AnnotatedString("译\n译"),
            style = LocalTextStyle.current.merge(
                TextStyle(
                    fontSize = 20.sp,
                    lineHeight = 24.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            ),
            density = Density(readingDensity.density, 1f)
        )
        // Usable height in pixels is the box's maximum height minus a 4dp margin. A box shorter
        // than 4dp yields zero or less, which the next step floors at 1.
        val readingFitsParent = scope.constraints.maxHeight -
            with(readingDensity) { 4.dp.roundToPx() }
        // Divides the usable height by the bottom of the second sample line, trims 4% as slack,
        // and never goes below 1. A box too short for two lines therefore leaves the font unscaled
        // rather than shrinking it. Example: 192px usable with the second line ending at 96px
        // gives 192 / 96 × 0.96 = 1.92.
        val unclippedReadingScale = (
            readingFitsParent.coerceAtLeast(1) /
                twoLineReadingLayout.getLineBottom(1) * 0.96f
            ).coerceAtLeast(1f)
        // Width ceiling checked from narrowest up; at 400dp wide the 1.75 branch applies.
        val largestReadingScale = when {
            LocalConfiguration.current.screenWidthDp < 360 -> 1.5f
            LocalConfiguration.current.screenWidthDp < 600 -> 1.75f
            else -> 2f
        }
        // Takes the tighter of the two limits. With 1.92 from height and 1.75 from width, the cap
        // is 1.75.
        val readingScaleCap = minOf(largestReadingScale, unclippedReadingScale)
        // This step can only lower the font scale. In the example, a user scale of 2.0 becomes
        // 1.75 while 1.3 stays 1.3, and pixels per dp are unchanged.
        CompositionLocalProvider(
            LocalDensity provides Density(
                readingDensity.density,
                readingDensity.fontScale.coerceAtMost(readingScaleCap)
            )
        ) {
            // Built and invoked inside the provider, so all its text reads the clamped density.
            LanguagePanelProvidedContent(
                originalPanel = originalPanel,
                canType = canType,
                headerHidden = headerHidden,
                extraCompact = extraCompact,
                compact = compact,
                copy = copy,
                visibleEditorValue = visibleEditorValue,
                readingFontSize = readingFontSize,
                editorImeVisible = editorImeVisible,
                state = state,
                editorBringIntoView = editorBringIntoView,
                onCompositionChanged = onCompositionChanged,
                onEditor = onEditor,
                language = language,
                keyboardFocus = keyboardFocus,
                userEditing = userEditing,
                editorValue = editorValue,
                isLive = isLive,
                partialSourceLanguage = partialSourceLanguage
            )()
        }
    }
}
