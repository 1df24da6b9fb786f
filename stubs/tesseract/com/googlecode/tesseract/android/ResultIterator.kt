/*
 * Stand-in for the line iterator of the on-device Tesseract library (see TessBaseAPI.kt): it walks
 * the text lines that Debian's tesseract found. Only the text-line level is known.
 */
package com.googlecode.tesseract.android

import android.graphics.Rect

/**
 * Ignores every level argument, walking text lines only, and delete frees nothing.
 */
class ResultIterator internal constructor(private val lines: List<Line>) {
    internal data class Line(val text: String, val box: Rect)

    private var index = 0

    fun begin() {
        index = 0
    }

    fun next(level: Int): Boolean = ++index < lines.size

    fun getUTF8Text(level: Int): String? = lines.getOrNull(index)?.text

    fun getBoundingRect(level: Int): Rect = lines.getOrNull(index)?.box ?: Rect()

    fun delete() = Unit
}
