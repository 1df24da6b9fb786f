/*
 * Boolean callback that passes each value to the view model's auto-speak-after-voice setter.
 */
package com.fenvero.app

internal class SetAutoSpeakAfterVoiceRef(private val vm: TranslatorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vm.setAutoSpeakAfterVoice(enabled)
    }
}
