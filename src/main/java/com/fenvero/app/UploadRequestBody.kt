/*
 * Streams the content behind a Uri into an OkHttp request body in 64 KiB blocks, enforcing the
 * size cap and the declared length while writing.
 */
package com.fenvero.app

import android.net.Uri
import java.io.IOException
import okhttp3.RequestBody
import okio.BufferedSink

internal class UploadRequestBody(private val api: TranslationApi, private val uri: Uri, private val contentLength: Long?) : RequestBody() {
    override fun contentType() = TranslationApi.OCTET_STREAM
    /**
     * -1 tells OkHttp the length is unknown.
     */
    override fun contentLength() = contentLength ?: -1L
    override fun writeTo(sink: BufferedSink) {
        api.context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The cap is checked on bytes actually read, so it holds even when no length was
                // declared.
                if (total > TranslationApi.MAX_FILE_BYTES) throw IOException("Максимальный размер файла — 30 МБ")
                sink.write(buffer, 0, read)
            }
            // A mismatch either way fails, because the declared length was already sent as the
            // request size.
            if (contentLength != null && total != contentLength) {
                throw IOException("Файл изменился во время отправки, попробуйте ещё раз")
            }
        } ?: throw IOException("Не удалось открыть выбранный файл")
    }
}
