/*
 * Maps detected source ru to target zh and back; anything else gives null.
 */
package com.fenvero.app

object RealtimeRouteLogic {
    fun sourceFromTranscript(text: String): String? =
        InputLanguagePolicy.detect(text)

    fun targetFromSource(source: String?): String? = when (source) {
        "ru" -> "zh"; "zh" -> "ru"; else -> null
    }
}
