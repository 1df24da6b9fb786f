/*
 * Forwards a size in sp to vm.setTranslationFontSize as an (Int) -> Unit callback.
 */
package com.fenvero.app

internal class SetTranslationFontSizeRef(private val vm: TranslatorViewModel) : (Int) -> Unit {
    override fun invoke(sp: Int) {
        vm.setTranslationFontSize(sp)
    }
}
