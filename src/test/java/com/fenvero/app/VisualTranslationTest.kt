/*
 * Runs the photo and document flows end to end through the UI against AppTest's stub gateway,
 * answering the system pickers and the camera with prepared files. Photos are PNGs rendered with
 * desktop AWT, so OCR sees real glyphs. What the app recognized is read back from the ocrHints of
 * the last photo-layout request and compared with the drawn output. Document tests check the
 * returned DOCX archive entry by entry, and the size tests use sparse files just over the limit.
 */
package com.fenvero.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisualTranslationTest : AppTest() {
    /** Printed text, as a camera would see a sign. */
    private fun printed(text: String, font: String): ByteArray {
        // Draws on a 900 by 240 white canvas in black antialiased 72-point text, with the baseline
        // at y 150.
        val image = BufferedImage(900, 240, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = java.awt.Color.WHITE
            fillRect(0, 0, 900, 240)
            color = java.awt.Color.BLACK
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            this.font = Font.createFont(Font.TRUETYPE_FONT, File(font)).deriveFont(72f)
            drawString(text, 40, 150)
        }
        return java.io.ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * The last body sent to /api/photo-layout, which carries the OCR hints.
     */
    private fun layoutRequest() = app.gateway.received.last { it.path == "/api/photo-layout" }.body!!

    @Test
    fun cameraPhotoOfRussianTextComesBackTranslatedAndCanBeSavedSharedOpenedAndCleared() {
        app.saveAccessToken()
        app.launch()
        click("Фото")
        click("Камера")
        // The camera app writes the picture where the app asked it to.
        app.answerNextActivity(null) { request ->
            val target = request.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
            // The last segment of the output URI is taken as the file name under cacheDir/camera.
            File(File(app.context.cacheDir, "camera"), target.lastPathSegment!!).writeBytes(printed("Привет мир", DEJAVU))
        }
        app.waitFor("translated photo", 60_000) { app.viewModel.ui.value.photoAsset != null }
        // The first OCR hint carries the recognized text and its box.
        val hint = layoutRequest().getJSONArray("ocrHints").getJSONObject(0)
        assertTrue(hint.getString("text").contains("Привет"))
        // The translation is drawn in its own ink over the place of the text.
        val asset = app.viewModel.ui.value.photoAsset!!
        val drawn = BitmapFactory.decodeFile(asset.file.path)
        // Hint coordinates run from 0 to 1000 and are scaled to pixels, so x 100 on a
        // 900-pixel-wide picture gives column 90.
        val left = (hint.getDouble("x") * drawn.width / 1000).toInt()
        val top = (hint.getDouble("y") * drawn.height / 1000).toInt()
        val ink = Color.rgb(20, 40, 40)
        val box = (left until (left + hint.getDouble("width") * drawn.width / 1000).toInt()).flatMap { x ->
            (top until (top + hint.getDouble("height") * drawn.height / 1000).toInt()).map { y -> drawn.getPixel(x, y) }
        }
        // More than 20 pixels inside the box must have exactly the ink colour.
        assertTrue(box.count { it == ink } > 20)

        click("Поделиться")
        val share = app.startedActivity()
        // Share starts a chooser whose wrapped EXTRA_INTENT is the ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, (share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        click("Открыть")
        assertEquals(Intent.ACTION_VIEW, app.startedActivity().action)
        click("Сохранить")
        val saved = File(app.context.cacheDir, "saved.png")
        // Answers the save picker with a file URI, and the saved bytes must equal the translated
        // asset's file.
        app.answerNextActivity(Intent().setData(android.net.Uri.fromFile(saved)))
        assertTrue(saved.readBytes().contentEquals(asset.file.readBytes()))
        click("Очистить")
        assertEquals(null, app.viewModel.ui.value.photoAsset)
    }

    @Test
    fun galleryPhotoOfChineseTextComesBackTranslated() {
        app.saveAccessToken()
        app.launch()
        click("Фото")
        click("Галерея")
        app.answerNextActivity(Intent().setData(app.shared("sign.png", printed("你好世界", DROID))))
        app.waitFor("translated photo", 60_000) { app.viewModel.ui.value.photoAsset != null }
        assertTrue(layoutRequest().getJSONArray("ocrHints").getJSONObject(0).getString("text").contains("你好"))
        // Exactly one hint is expected for the single drawn line.
        assertEquals(1, layoutRequest().getJSONArray("ocrHints").length())
    }

    @Test
    fun docxIsTranslatedRunByRunAndEverythingElseIsKept() {
        app.saveAccessToken()
        app.launch()
        click("Документы")
        click("Открыть DOCX")
        app.answerNextActivity(Intent().setData(app.shared("letter.docx", app.docx("Спасибо", "Где вокзал"))))
        app.waitFor("translated document", 30_000) { app.viewModel.ui.value.documentAsset != null }
        ZipFile(app.viewModel.ui.value.documentAsset!!.file).use { zip ->
            val document = zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText()
            // Each run's text is replaced by its translation.
            assertTrue(document.contains("<w:t>谢谢</w:t>") && document.contains("<w:t>火车站在哪里</w:t>"))
            // Entries outside the document body must come back with exactly this text.
            assertEquals("<Properties>Ф</Properties>", zip.getInputStream(zip.getEntry("docProps/app.xml")).reader().readText())
        }
        // The result's name is the picked file name with Перевод_ in front.
        assertEquals("Перевод_letter.docx", app.viewModel.ui.value.documentAsset!!.name)
    }

    @Test
    fun filesTabRefusesOtherTypesAndPdfsOverTheSizeLimit() {
        app.saveAccessToken()
        app.launch()
        click("Документы")
        click("Открыть DOCX")
        app.answerNextActivity(Intent().setData(app.shared("notes.txt", "Привет".toByteArray())))
        // A .txt file is refused on the documents screen.
        app.waitFor("refusal") { app.viewModel.ui.value.error == "Выберите DOCX или PDF" }
        val big = File(File(app.context.cacheDir, "exports"), "big.pdf")
        // setLength makes a sparse file of 31 MiB, which is 32,505,856 bytes and just over the 30
        // MB limit, without writing any data.
        RandomAccessFile(big, "rw").use { it.setLength(31L * 1024 * 1024) }
        // Taps the first Закрыть control before picking the PDF.
        compose.onAllNodesWithContentDescription("Закрыть").onFirst().performClick()
        app.idle(50)
        click("Открыть PDF")
        app.answerNextActivity(Intent().setData(FileProvider.getUriForFile(app.context, "com.fenvero.app.provider", big)))
        app.waitFor("size refusal") { app.viewModel.ui.value.error == "Максимальный размер файла — 30 МБ" }
    }

    @Test
    fun anyFileFromTheTranslateTabComesBackInThePanels() {
        app.saveAccessToken()
        app.launch()
        // The translate tab's file button takes text, images and other types, and a .txt comes
        // back as a plain translation.
        compose.onAllNodesWithContentDescription("Перевести файл").onFirst().performClick()
        app.answerNextActivity(Intent().setData(app.shared("note.txt", "Спасибо".toByteArray())))
        app.waitFor("file result") { app.viewModel.ui.value.current?.translatedText == "谢谢" }
        app.waitForText("谢谢")
        compose.onAllNodesWithContentDescription("Перевести файл").onFirst().performClick()
        app.answerNextActivity(Intent().setData(app.shared("sign.png", printed("Привет мир", DEJAVU))))
        // An image goes through OCR, so Привет мир comes back as 你好世界.
        app.waitFor("image result", 60_000) { app.viewModel.ui.value.current?.translatedText == "你好世界" }
        val big = File(File(app.context.cacheDir, "exports"), "big.bin")
        RandomAccessFile(big, "rw").use { it.setLength(31L * 1024 * 1024) }
        compose.onAllNodesWithContentDescription("Перевести файл").onFirst().performClick()
        app.answerNextActivity(Intent().setData(FileProvider.getUriForFile(app.context, "com.fenvero.app.provider", big)))
        app.waitFor("size refusal") { app.viewModel.ui.value.error.contains("30 МБ") }
    }

    /**
     * DEJAVU draws the Cyrillic photos and DROID the Chinese one.
     */
    private companion object {
        const val DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
        const val DROID = "/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf"
    }
}
