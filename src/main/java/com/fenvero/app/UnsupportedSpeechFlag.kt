/*
 * Reports whether the given translator has unsupported speech, by plain delegation.
 */
package com.fenvero.app

internal fun unsupportedSpeechFlag(active: LiveTranslator): Boolean =
    active.hasUnsupportedSpeech()
