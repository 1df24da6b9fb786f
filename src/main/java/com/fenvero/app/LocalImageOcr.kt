/*
 * Recognizes text in a bitmap on the device and returns each non-empty line with its box. Every
 * read first makes sure both language models are in the app's files directory, copying missing
 * ones from assets. It then builds a fresh engine, walks the lines, and frees the iterator and
 * engine even on failure.
 */
package com.fenvero.app

import android.content.Context
import android.graphics.Bitmap
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File

class LocalImageOcr(private val context: Context) {
    fun read(bitmap: Bitmap): List<ImageTextLine> {
        val root = File(context.filesDir, "ocr-v4.1")
        val data = File(root, "tessdata").apply { mkdirs() }
        // Copy the bundled language models out of the assets once, via a temporary file
        synchronized(LocalImageOcr::class.java) {
            listOf("rus", "chi_sim").forEach { language ->
                val model = File(data, "$language.traineddata")
                if (!model.exists()) {
                    // Copying to a .tmp name and renaming means an interrupted copy never leaves a
                    // partial file that the exists check would accept.
                    val temporary = File(data, "$language.tmp")
                    context.assets.open("ocr/$language.traineddata").use { input ->
                        temporary.outputStream().use { output -> input.copyTo(output) }
                    }
                    check(temporary.renameTo(model)) { "Не удалось подготовить распознавание текста" }
                }
            }
        }

        val engine = TessBaseAPI()
        try {
            // The engine gets root, the parent of tessdata, and loads both languages; false throws
            // IllegalStateException.
            check(engine.init(root.absolutePath, "rus+chi_sim", TessBaseAPI.OEM_LSTM_ONLY)) {
                "Распознавание текста недоступно"
            }
            engine.pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO
            engine.setImage(bitmap)
            if (engine.getUTF8Text().isNullOrBlank()) return emptyList()
            val iterator = engine.resultIterator ?: return emptyList()
            val result = mutableListOf<ImageTextLine>()
            try {
                iterator.begin()
                do {
                    val text = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)
                        ?.trim()
                        .orEmpty()
                    val box = iterator.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)
                    // Lines whose text trims to empty or whose box has no width or height are
                    // dropped.
                    if (text.isNotBlank() && box.width() > 0 && box.height() > 0) {
                        result += ImageTextLine(text, box)
                    }
                } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE))
            } finally {
                iterator.delete()
            }
            return result
        } finally {
            engine.recycle()
        }
    }
}
