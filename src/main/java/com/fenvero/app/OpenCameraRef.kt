package com.fenvero.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Holds the context, the camera launcher and the pending URI state. Each call, when the button is
 * pressed, hands all three to launchCamera.
 */
internal class OpenCameraRef(
    private val context: Context,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCamera: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        launchCamera(context, camera, pendingCamera)
    }
}
