package com.fenvero.app

import android.content.Context

/**
 * Callback object that hands a tapped asset and the stored Context to openAsset; it keeps only the
 * Context the open handler needs.
 */
internal class OpenAssetRef(private val context: Context) : (TranslatedAsset) -> Unit {
    override fun invoke(asset: TranslatedAsset) {
        openAsset(context, asset)
    }
}
