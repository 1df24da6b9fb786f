package com.fenvero.app

/**
 * Function object that calls deleteOfflineModels on the view model it holds.
 */
internal class DeleteOfflineModelsRef(private val receiver: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        receiver.deleteOfflineModels()
    }
}
