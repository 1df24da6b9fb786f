package com.fenvero.app

internal class SetTranslationFontSizeRef42(private val vm: TranslatorViewModel) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        vm.setTranslationFontSize(p1)
    }
}
