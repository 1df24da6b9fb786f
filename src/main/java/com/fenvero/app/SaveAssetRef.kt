package com.fenvero.app

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Captures the save launcher and the pending-asset state, so one click can pass both to saveAsset
 * together with the chosen asset.
 */
internal class SaveAssetRef(
    private val assetSaver: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val assetToSave: MutableState<TranslatedAsset?>
) : (TranslatedAsset) -> Unit {
    override fun invoke(asset: TranslatedAsset) {
        saveAsset(assetSaver, assetToSave, asset)
    }
}
