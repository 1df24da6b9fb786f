package com.fenvero.app

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * Captures the save launcher and the pending-asset state, so one click can pass both to
 * `TranslatorApp$saveAsset` together with the chosen asset.
 */
internal class SaveAssetRef29(
    private val assetSaver: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val assetToSave: MutableState<TranslatedAsset?>,
) : (TranslatedAsset) -> Unit {
    override fun invoke(p1: TranslatedAsset) {
        saveAsset(assetSaver, assetToSave, p1)
    }
}
