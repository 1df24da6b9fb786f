/*
 * Picks the detected source language, and maps anything except "zh" to "zh".
 */
package com.fenvero.app

object LanguageDirection {
    fun sourceOf(text: String): String = InputLanguagePolicy.source(text)

    fun other(source: String): String = if (source == "zh") "ru" else "zh"
}
