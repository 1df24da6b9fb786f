/*
 * Requests a photo layout from the server and refines it with on-device OCR. The bitmap is
 * JPEG-encoded to base64, and local OCR runs on the IO dispatcher. Up to 160 OCR lines, with text
 * cut to 400 chars, are sent as hints in 0–1000 normalized coordinates. Each returned block is
 * then snapped to a nearby matching OCR line. The server's JSON is changed in place and returned
 * after per-stage timings are logged.
 */
package com.fenvero.app

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.json.JSONArray
import org.json.JSONObject

internal class TranslationApiPhotoLayout(
    private val bitmap: Bitmap,
    private val api: TranslationApi,
    private val operationKind: String,
    private val allowBlank: Boolean,
    private val sourceLanguage: String?
) {
    @Throws(Exception::class)
    suspend operator fun invoke(scope: CoroutineScope): JSONObject {
        val startedAt = SystemClock.elapsedRealtime()
        val prepStartedAt = SystemClock.elapsedRealtime()
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, outputStream)
        val jpegBytes = outputStream.toByteArray()
        val base64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
        val prepMs = SystemClock.elapsedRealtime() - prepStartedAt
        val localOcrStartedAt = SystemClock.elapsedRealtime()
        // The result is awaited at once, so OCR overlaps nothing; async only moves the work onto
        // the IO dispatcher.
        val localOcrDeferred = scope.async(Dispatchers.IO) {
            api.localOcr(bitmap, localOcrStartedAt)
        }
        val localTexts = localOcrDeferred.await()
        val ocrLines = localTexts.first
        val ocrMs = localTexts.second.toLong()
        val ocrHints = JSONArray()
        // Each axis is scaled to 0..1000, so left 540 on a 1080-wide bitmap gives x = 500.0.
        for (line in ocrLines.take(160)) {
            val rectangle: Rect = line.rectangle
            val hint = JSONObject()
                .put("text", line.text.take(400))
                .put("x", rectangle.left * 1000.0 / bitmap.width)
                .put("y", rectangle.top * 1000.0 / bitmap.height)
                .put("width", rectangle.width() * 1000.0 / bitmap.width)
                .put("height", rectangle.height() * 1000.0 / bitmap.height)
            ocrHints.put(hint)
        }
        val requestStartedAt = SystemClock.elapsedRealtime()
        val data = api.post(
            "/api/photo-layout",
            JSONObject()
                .put("operationKind", operationKind)
                .put("imageBase64", base64)
                .put("ocrHints", ocrHints)
                .put("allowBlank", allowBlank)
                .put("sourceLanguage", sourceLanguage ?: JSONObject.NULL)
        )
        val requestMs = SystemClock.elapsedRealtime() - requestStartedAt
        val mergeStartedAt = SystemClock.elapsedRealtime()
        val blocks = data.getJSONArray("blocks")
        for (index in 0 until blocks.length()) {
            val block = blocks.getJSONObject(index)
            val key = block.getString("source").normalized()
            // Only letters and digits are compared, lowercased, so "Hello," matches "hello"; a
            // source with neither never matches.
            val matches = ocrLines.filter { it.text.normalized() == key && key.isNotEmpty() }
            // Squared distance between the OCR line's centre and the block's centre, both in
            // 0..1000 space; getDouble throws if a block lacks x, y, width or height.
            fun distance(rect: Rect): Double {
                val dx = rect.centerX() * 1000.0 / bitmap.width -
                    (block.getDouble("x") + block.getDouble("width") / 2.0)
                val dy = rect.centerY() * 1000.0 / bitmap.height -
                    (block.getDouble("y") + block.getDouble("height") / 2.0)
                return dx * dx + dy * dy
            }
            // Snap the block to the closest local OCR line with the same text, if near enough.
            val best = matches.minByOrNull { distance(it.rectangle) }
            // A limit of 10,000 on the squared distance means centres under 100 units apart, so dx
            // 60 and dy 70 give 8,500 and snap.
            if (best != null && distance(best.rectangle) < 10_000.0) {
                val rectangle = best.rectangle
                block
                    .put("x", rectangle.left * 1000.0 / bitmap.width)
                    .put("y", rectangle.top * 1000.0 / bitmap.height)
                    .put("width", rectangle.width() * 1000.0 / bitmap.width)
                    .put("height", rectangle.height() * 1000.0 / bitmap.height)
            }
        }
        val mergeMs = SystemClock.elapsedRealtime() - mergeStartedAt
        val serverMs = data.optJSONObject("timings")?.optLong("server_ms", -1L) ?: -1L
        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
        // Edge time is request time minus server-reported time, floored at 0, and -1 when timings
        // or server_ms are missing or negative.
        val edgeMs = if (serverMs >= 0L) (requestMs - serverMs).coerceAtLeast(0L) else -1L
        Log.i(
            "RUZH_VISUAL",
            "photo_api_ready elapsed_ms=$elapsedMs prep_ms=$prepMs request_ms=$requestMs " +
                "server_ms=$serverMs edge_ms=$edgeMs ocr_ms=$ocrMs merge_ms=$mergeMs " +
                "image_kb=${jpegBytes.size / 1024} width=${bitmap.width} height=${bitmap.height} " +
                "hints=${ocrLines.size} source=${data.optString("sourceLanguage")} " +
                "blocks=${blocks.length()}"
        )
        return data
    }

    private fun String.normalized(): String =
        filter(Character::isLetterOrDigit).lowercase(Locale.ROOT)
}
