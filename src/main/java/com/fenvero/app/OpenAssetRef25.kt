package com.fenvero.app

import android.content.Context

/**
 * Callback object that hands a tapped asset and the stored Context to `TranslatorApp$openAsset`.
 */
internal class OpenAssetRef25(private val context: Context) : (TranslatedAsset) -> Unit {
    override fun invoke(p1: TranslatedAsset) {
        openAsset(context, p1)
    }
}
