/*
 * Stand-in for the on-device Tesseract library the app's LocalImageOcr uses (an Android library
 * with native code that no registry here serves). Only the members LocalImageOcr calls; the
 * recognition itself is handed on to Debian's tesseract command (tesseract-ocr with the rus and
 * chi_sim models) through TesseractCommand, which gives each line's text and box.
 */
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import android.graphics.Rect
import com.fenvero.stubs.tesseract.TesseractCommand
import java.io.File

/**
 * Recognition runs the tesseract command, not native code, on the image saved as a temporary PNG,
 * once per image; the lines are kept until setImage or recycle. Init only checks that each
 * language's traineddata file exists.
 */
class TessBaseAPI {
    private var dataPath: File? = null
    private var language = ""
    private var engineMode = OEM_LSTM_ONLY
    private var image: File? = null
    private var lines: List<ResultIterator.Line>? = null

    /** Tesseract's page segmentation mode, passed on as --psm. */
    var pageSegMode: Int = PageSegMode.PSM_AUTO

    /** The folder must hold tessdata/<language>.traineddata for every language asked for. */
    fun init(datapath: String, language: String, ocrEngineMode: Int): Boolean {
        val tessdata = File(datapath, "tessdata")
        if (language.split('+').any { !File(tessdata, "$it.traineddata").isFile }) return false
        dataPath = tessdata
        this.language = language
        engineMode = ocrEngineMode
        return true
    }

    fun setImage(bitmap: Bitmap) {
        image?.delete()
        lines = null
        image = File.createTempFile("tess", ".png").also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** The page's text, lines joined by newlines; null before an image is set. */
    fun getUTF8Text(): String? = recognize()?.joinToString("\n") { it.text }

    val resultIterator: ResultIterator?
        get() = recognize()?.let(::ResultIterator)

    fun recycle() {
        image?.delete()
        image = null
        lines = null
    }

    private fun recognize(): List<ResultIterator.Line>? {
        lines?.let { return it }
        val source = image ?: return null
        val data = checkNotNull(dataPath) { "init() first" }
        return TesseractCommand.lines(source, data, language, engineMode, pageSegMode)
            .map { ResultIterator.Line(it.text, Rect(it.left, it.top, it.right, it.bottom)) }
            .also { lines = it }
    }

    class PageSegMode {
        companion object {
            const val PSM_AUTO = 3
        }
    }

    class PageIteratorLevel {
        companion object {
            const val RIL_TEXTLINE = 2
        }
    }

    companion object {
        const val OEM_LSTM_ONLY = 1
    }
}
