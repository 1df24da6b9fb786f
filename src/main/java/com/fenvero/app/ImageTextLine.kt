/*
 * Pairs a text string with an android.graphics.Rect in one data class value.
 */
package com.fenvero.app

import android.graphics.Rect

data class ImageTextLine(val text: String, val rectangle: Rect)
