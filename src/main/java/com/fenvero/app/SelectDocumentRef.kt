/*
 * Turns vm.selectDocument into a (TranslatedAsset) -> Unit value that UI code can hold and call.
 */
package com.fenvero.app

/**
 * Hands the tapped asset to vm.selectDocument; this class adds no checks of its own.
 */
internal class SelectDocumentRef(private val vm: TranslatorViewModel) : (TranslatedAsset) -> Unit {
    override fun invoke(asset: TranslatedAsset) {
        vm.selectDocument(asset)
    }
}
