/*
 * Holds an immutable snapshot of the live draft, its source language, translation progress and
 * error.
 */
package com.fenvero.app

data class LiveTextState(
    val draft: String = "",
    val sourceLanguage: String = "ru",
    val result: TranslationResult? = null,
    val translating: Boolean = false,
    val error: String = "",
)
