/*
 * Shows text in a fixed-height slot so that only whole lines are drawn. rememberWholeLineFrame
 * measures the text at the slot width, squeezes an overflowing single line, and picks a frame
 * height. WholeLineReadingText builds that frame with alignEnd off and scrolls the text inside it.
 * When scrolling stops it snaps to a line top, and it clips drawing at the last line that ends
 * inside the view. After each composition it writes scroll and line metrics under the slot key
 * into ReadingLineAudits.latest, and it turns taps into character offsets for the caller.
 */
package com.fenvero.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

@Composable
internal fun rememberWholeLineFrame(
    text: String,
    style: TextStyle,
    widthPx: Int,
    availableHeightPx: Int,
    alignEnd: Boolean = true,
): WholeLineFrame {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // Font padding is turned off so the line tops and bottoms read below follow the font metrics
    // with no extra space.
    val base = LocalTextStyle.current.merge(style).copy(platformStyle = PlatformTextStyle(includeFontPadding = false))
    // Coercing to at least 1 keeps a zero or negative size away from the measurer and the frame
    // height.
    val width = widthPx.coerceAtLeast(1)
    val available = availableHeightPx.coerceAtLeast(1)
    var effectiveStyle = base
    var layout = measureWholeLine(measurer, text, width, base)
    // A single line taller than the slot is squeezed to the slot height when the glyphs still fit.
    if (layout.getLineBottom(0) > available && with(density) { base.fontSize.toPx() } <= available) {
        // The slot height in pixels is converted to dp and then to sp, so the first line box
        // matches the slot exactly.
        effectiveStyle = base.copy(lineHeight = with(density) { available.toDp().toSp() })
        layout = measureWholeLine(measurer, text, width, effectiveStyle)
    }
    // This is the rounded-up bottom of the last line, and it is never less than the layout's own
    // height.
    val measured = ceil(layout.getLineBottom(layout.lineCount - 1)).toInt().coerceAtLeast(layout.size.height)
    // With alignEnd the frame is cut to the trailing lines that fit wholly.
    val height = if (!alignEnd || measured <= available) available else {
        // Walks back from the last line while the block from the previous line's top to the end
        // still fits. Example: tops 0, 20 and 40, measured 60, available 45 gives first 1 and a
        // height of 40.
        var first = layout.lineCount - 1
        while (first > 0 && measured - floor(layout.getLineTop(first - 1)).toInt() <= available) first--
        (measured - floor(layout.getLineTop(first)).toInt()).coerceIn(1, available)
    }
    return WholeLineFrame(with(density) { height.toDp() }, height, effectiveStyle, layout, available, measured)
}

/**
 * Empty text is measured as a single space so the layout still has one line with a real height.
 */
private fun measureWholeLine(measurer: TextMeasurer, text: String, width: Int, style: TextStyle): TextLayoutResult =
    measurer.measure(
        AnnotatedString(text.ifEmpty { " " }),
        style = style,
        constraints = Constraints(maxWidth = width),
    )

@Composable
internal fun WholeLineReadingText(
    text: String,
    style: TextStyle,
    live: Boolean,
    slot: String,
    modifier: Modifier = Modifier,
    onTapOffset: ((Int) -> Unit)? = null,
) {
    val scroll = rememberScrollState()
    BoxWithConstraints(modifier) {
        val frame = rememberWholeLineFrame(text, style, constraints.maxWidth, constraints.maxHeight, alignEnd = false)
        val scrollValue = scroll.value
        val max = scroll.maxValue
        val scrolling = scroll.isScrollInProgress
        // These values survive effect restarts, so the effect can tell a new text or the end of
        // live mode from a plain relayout.
        val previousText = remember { mutableStateOf("") }
        val liveWasActive = remember { mutableStateOf(false) }
        // ScrollState reports Int.MAX_VALUE as maxValue until the first measure, so clamping is
        // skipped until then.
        LaunchedEffect(text, frame.heightPx, max, live) {
            val textChanged = previousText.value != text
            previousText.value = text
            val liveEnded = liveWasActive.value && !live
            liveWasActive.value = live
            if ((textChanged || liveEnded) && max != Int.MAX_VALUE) scroll.scrollTo(scroll.value.coerceIn(0, max))
        }
        // Once scrolling stops, snap to the nearest line start.
        LaunchedEffect(scrolling, frame.layout, frame.heightPx, max) {
            // Picks the line top nearest the current scroll that does not pass max. Example: tops
            // 0, 20 and 40, scroll 27, max 50 gives 20. With no candidate it scrolls to 0.
            if (!scrolling && max != Int.MAX_VALUE) {
                (0 until frame.layout.lineCount)
                    .map { floor(frame.layout.getLineTop(it)).toInt() }
                    .filter { it <= max }
                    .minByOrNull { abs(it - scroll.value) }
                    .let { scroll.scrollTo((it ?: 0).coerceIn(0, max)) }
            }
        }
        // Finds the last line whose bottom lies inside the viewport, with 1px of slack;
        // renderedHeight stops there so a partly visible line below is not drawn.
        val lastRendered = (0 until frame.layout.lineCount)
            .lastOrNull { frame.layout.getLineBottom(it) <= scrollValue + frame.heightPx + 1f }
        val renderedHeight = lastRendered?.let { (frame.layout.getLineBottom(it) - scrollValue).toInt().coerceIn(0, frame.heightPx) } ?: 0
        // These are the lines that overlap the drawn band by more than 0.75px.
        val renderedLines = (0 until frame.layout.lineCount).filter {
            frame.layout.getLineBottom(it) > scrollValue + 0.75f && frame.layout.getLineTop(it) < scrollValue + renderedHeight - 0.75f
        }
        // True only if every overlapping line sits inside the band, allowing 1.5px of slack at
        // each edge.
        val fullyVisible = renderedLines.isNotEmpty() && renderedLines.all {
            frame.layout.getLineTop(it) >= scrollValue - 1.5f && frame.layout.getLineBottom(it) <= scrollValue + renderedHeight + 1.5f
        }
        SideEffect {
            ReadingLineAudits.latest[slot] = ReadingLineAudit(
                text.length,
                scrollValue,
                renderedHeight,
                renderedLines.size,
                fullyVisible,
                frame.layout.size.height,
                max,
                (0 until frame.layout.lineCount).map {
                    "${frame.layout.getLineTop(it)}:${frame.layout.getLineBottom(it)}"
                },
                frame.available,
                frame.measuredHeight,
            )
        }
        // An accessibility click reports text.length, the end of the text, and returns true to
        // mark the action as handled.
        val tapModifier = if (onTapOffset == null) Modifier else Modifier
            .semantics {
                onClick("\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043e\u0440\u0438\u0433\u0438\u043d\u0430\u043b") {
                    onTapOffset(text.length)
                    true
                }
            }
            .pointerInput(text, frame.layout, onTapOffset) {
                // Tap positions are relative to the viewport, so the scroll offset is added to
                // reach layout coordinates.
                detectTapGestures { position ->
                    onTapOffset(frame.layout.getOffsetForPosition(Offset(position.x, position.y + scroll.value)))
                }
            }
        // Both clips come before verticalScroll, so their rectangles stay in viewport coordinates,
        // not content coordinates.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(frame.height)
                .then(tapModifier)
                .clipToBounds()
                .drawWithContent {
                    clipRect(0f, 0f, size.width, renderedHeight.toFloat(), ClipOp.Intersect) { this@drawWithContent.drawContent() }
                }
                .verticalScroll(scroll),
        ) {
            // Bottom padding lets the last line scroll up to the top. Example: a frame of 60px and
            // a last line of 20px give 40px of padding, so maxValue equals the last line's top.
            val padding = if (frame.measuredHeight > frame.heightPx) {
                (frame.heightPx - (
                    frame.layout.getLineBottom(frame.layout.lineCount - 1) -
                        frame.layout.getLineTop(frame.layout.lineCount - 1)
                    ).toInt()).coerceAtLeast(0)
            } else {
                0
            }
            Text(
                text,
                modifier = Modifier.fillMaxWidth().padding(bottom = with(LocalDensity.current) { padding.toDp() }),
                style = frame.style,
            )
        }
    }
}
