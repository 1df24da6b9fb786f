package com.fenvero.app

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Each call hands the asset, the launcher and the shared assetToSave holder to saveAsset.
 */
internal class SaveAssetRef(
    private val assetSaver: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val assetToSave: MutableState<TranslatedAsset?>
) : (TranslatedAsset) -> Unit {
    override fun invoke(p0: TranslatedAsset) {
        saveAsset(assetSaver, assetToSave, p0)
    }
}
