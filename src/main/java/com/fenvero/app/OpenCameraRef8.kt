package com.fenvero.app

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Carries the camera launcher and pendingCamera state into `TranslatorApp$openCamera` when the
 * button is pressed.
 */
internal class OpenCameraRef8(
    private val context: Context,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCamera: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        launchCamera(context, camera, pendingCamera)
    }
}
