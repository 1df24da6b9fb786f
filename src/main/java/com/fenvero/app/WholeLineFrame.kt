/*
 * Bundles a measured text layout with its style, height in Dp and pixels, available space and
 * measured height.
 */
package com.fenvero.app

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

internal data class WholeLineFrame(
    val height: Dp,
    val heightPx: Int,
    val style: TextStyle,
    val layout: TextLayoutResult,
    val available: Int,
    val measuredHeight: Int
)
