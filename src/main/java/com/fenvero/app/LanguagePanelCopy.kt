/*
 * Holds the text shown in one language panel, flagged as original, translated or provisional.
 */
package com.fenvero.app

data class LanguagePanelCopy(
    val text: String,
    val original: Boolean = false,
    val translated: Boolean = false,
    val provisional: Boolean = false,
)
