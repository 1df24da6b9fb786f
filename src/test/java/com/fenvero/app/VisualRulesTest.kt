/*
 * Calls VisualTranslation directly, without the UI, against a StubGateway that each test instance
 * starts and closes after the test. The document test builds minimal DOCX archives and reads from
 * the gateway's received requests how the runs were batched. The photo test draws a word the stub
 * leaves unchanged and checks that no translation ink reaches the result.
 */
package com.fenvero.app

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.fenvero.stubs.gateway.StubGateway
import com.fenvero.stubs.host.Host
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisualRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val gateway = StubGateway().start()
    /**
     * Lazy, so the library singletons are reset, Host is pointed at this gateway and the token is
     * saved only on first use inside a test. The blank address keeps whatever address is already
     * stored.
     */
    private val visual by lazy {
        AppHarness.forgetLibrarySingletons()
        Host.pointAt(context, gateway)
        Host.install(context)
        SecureSettings(context).save("", gateway.accessToken)
        VisualTranslation(context, TranslationApi(context, SecureSettings(context)))
    }

    @After
    fun close() = gateway.close()

    /**
     * Writes the bytes under cacheDir/exports and returns a FileProvider content URI, as a picked
     * file would arrive.
     */
    private fun shared(name: String, bytes: ByteArray) = File(File(context.cacheDir, "exports").apply { mkdirs() }, name)
        .apply { writeBytes(bytes) }.let { FileProvider.getUriForFile(context, "com.fenvero.app.provider", it) }

    private fun docx(runs: List<String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("word/document.xml"))
            // Each string becomes its own paragraph with a single run, and no other archive
            // entries are written.
            val body = runs.joinToString("") { "<w:p><w:r><w:t>$it</w:t></w:r></w:p>" }
            zip.write("""<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>$body</w:body></w:document>""".toByteArray())
        }
    }.toByteArray()

    /**
     * Blocks on the suspend call and keeps any exception inside the Result. The progress callback
     * is ignored.
     */
    private fun translate(name: String, bytes: ByteArray) = runCatching { runBlocking { visual.document(shared(name, bytes)) {} } }

    @Test
    fun documentRunsGoInBatchesOfAtMost160RunsAnd6500Characters() {
        translate("many.docx", docx(List(170) { "чай" })).getOrThrow()
        translate("long.docx", docx(listOf("и".repeat(4_000), "и".repeat(3_000)))).getOrThrow()
        val batches = gateway.received.filter { it.path == "/api/document-blocks" }.map { it.body!!.getJSONArray("blocks").length() }
        // The 170 runs split into 160 and 10. The 4,000- and 3,000-character runs total 7,000,
        // which is over 6,500, so each goes alone.
        assertEquals(listOf(160, 10, 1, 1), batches)
        assertEquals("Один фрагмент документа слишком длинный", translate("huge.docx", docx(listOf("и".repeat(6_501)))).exceptionOrNull()?.message)
        // An archive without word/document.xml is refused as not a DOCX.
        assertEquals("Это не документ DOCX", translate("empty.docx", ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("other.xml")); it.write("<x/>".toByteArray()) }
        }.toByteArray()).exceptionOrNull()?.message)
    }

    @Test
    fun textTheServiceLeavesUnchangedIsNotDrawnOver() {
        // "Москва" is not in the stub's glossary, so its translation is the same word.
        val image = java.awt.image.BufferedImage(700, 200, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = java.awt.Color.WHITE; fillRect(0, 0, 700, 200); color = java.awt.Color.BLACK
            font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).deriveFont(72f)
            drawString("Москва", 40, 130)
        }
        val png = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
        val asset = runBlocking { visual.photo(shared("city.png", png)) }
        val drawn = BitmapFactory.decodeFile(asset.file.path)
        // Every second pixel in both directions is sampled, and not one may match the ink the
        // translation is drawn in.
        val ink = Color.rgb(20, 40, 40)
        assertFalse((0 until drawn.width step 2).any { x -> (0 until drawn.height step 2).any { y -> drawn.getPixel(x, y) == ink } })
    }
}
