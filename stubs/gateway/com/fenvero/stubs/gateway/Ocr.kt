/*
 * Part of the stand-in gateway (see StubGateway.kt): text lines in an image, read by Debian's
 * tesseract with its Russian and Simplified Chinese models.
 */
package com.fenvero.stubs.gateway

import com.fenvero.stubs.tesseract.TesseractCommand
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO

internal object Ocr {
    fun isImage(bytes: ByteArray) = bytes.size > 8 &&
        ((bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) || String(bytes, 1, 3) == "PNG")

    fun size(image: ByteArray): Pair<Int, Int> =
        ImageIO.read(ByteArrayInputStream(image))?.let { it.width to it.height } ?: throw StubGateway.Refusal(415, "Изображение не открылось")

    fun lines(image: ByteArray): List<TesseractCommand.Line> {
        val file = File.createTempFile("photo", ".img")
        try {
            file.writeBytes(image)
            return TesseractCommand.lines(file, null, "rus+chi_sim", 1, 3)
        } finally {
            file.delete()
        }
    }
}
