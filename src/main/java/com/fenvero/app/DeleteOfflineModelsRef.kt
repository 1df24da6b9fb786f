/*
 * Function object that, when invoked, deletes the view model's offline models.
 */
package com.fenvero.app

internal class DeleteOfflineModelsRef(private val vm: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        vm.deleteOfflineModels()
    }
}
