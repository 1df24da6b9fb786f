package com.fenvero.app

/**
 * Hands the tapped asset to vm.selectDocument; this class adds no checks of its own.
 */
internal class SelectDocumentRef31(private val vm: TranslatorViewModel) : (TranslatedAsset) -> Unit {
    override fun invoke(p1: TranslatedAsset) {
        vm.selectDocument(p1)
    }
}
