package com.fenvero.app

/**
 * Passes the Boolean argument straight to setAutoSpeakAfterVoice on the held view model.
 */
internal class SetAutoSpeakAfterVoiceRef(private val receiver: TranslatorViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setAutoSpeakAfterVoice(enabled)
    }
}
