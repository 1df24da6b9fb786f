/*
 * Describes a translation output file with its MIME type, name, note and optional previews.
 */
package com.fenvero.app

import android.graphics.Bitmap
import java.io.File

data class TranslatedAsset(
    val file: File,
    val mimeType: String,
    val name: String,
    val preview: Bitmap? = null,
    val note: String = "",
    val originalPreview: Bitmap? = null,
)
