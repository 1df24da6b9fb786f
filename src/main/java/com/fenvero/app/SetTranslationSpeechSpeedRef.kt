/*
 * Forwards a chosen speed to vm.setTranslationSpeechSpeed as a (Float) -> Unit callback.
 */
package com.fenvero.app

internal class SetTranslationSpeechSpeedRef(private val vm: TranslatorViewModel) : (Float) -> Unit {
    override fun invoke(speed: Float) {
        vm.setTranslationSpeechSpeed(speed)
    }
}
