/*
 * Captures the speech engine, view model, context, permission launcher, and the editor's composing
 * range and editing flag, then forwards them unchanged to startVoiceInput on every invoke. Because
 * the two MutableState holders are kept by reference, startVoiceInput sees their current values.
 */
package com.fenvero.app

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange

/**
 * Bundles speech, permission and editor state, so a single no-argument click can call
 * startVoiceInput with all six values.
 */
internal class StartVoiceRef(
    private val tts: TextToSpeech,
    private val vm: TranslatorViewModel,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val editorComposing: MutableState<TextRange?>,
    private val userEditing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startVoiceInput(tts, vm, context, permissionLauncher, editorComposing, userEditing)
    }
}
