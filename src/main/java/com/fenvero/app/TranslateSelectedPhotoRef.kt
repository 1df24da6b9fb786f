/*
 * Exposes the photo translation action as a () -> Unit callback that calls
 * vm.translateSelectedPhoto.
 */
package com.fenvero.app

/**
 * Holds vm so the UI can call translateSelectedPhoto without keeping a view model reference.
 */
internal class TranslateSelectedPhotoRef(private val vm: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        vm.translateSelectedPhoto()
    }
}
