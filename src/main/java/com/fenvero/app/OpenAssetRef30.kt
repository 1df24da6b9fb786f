package com.fenvero.app

import android.content.Context

/**
 * Same forwarding as OpenAssetRef25; it keeps only the Context the open handler needs.
 */
internal class OpenAssetRef30(private val context: Context) : (TranslatedAsset) -> Unit {
    override fun invoke(p1: TranslatedAsset) {
        openAsset(context, p1)
    }
}
