/*
 * Function object that, when invoked, stops recording through the view model.
 */
package com.fenvero.app

internal class StopRecordingRef(private val vm: TranslatorViewModel) : () -> Unit {
    override fun invoke() {
        vm.stopRecording()
    }
}
