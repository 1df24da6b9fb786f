package com.fenvero.app

internal class SetTranslationSpeechSpeedRef41(private val vm: TranslatorViewModel) : (Float) -> Unit {
    override fun invoke(p1: Float) {
        vm.setTranslationSpeechSpeed(p1)
    }
}
