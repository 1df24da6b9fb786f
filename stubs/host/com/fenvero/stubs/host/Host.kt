/*
 * Host stand-ins for the device parts that Robolectric leaves empty, used by the start (AppStart)
 * and the tests: the app's settings pointed at the stub gateway, a network connection that reports
 * internet access (Robolectric's default one does not), a text classifier that tells
 * Russian from Chinese by script (the system's language detection, which the app's speech routing
 * reads), MediaPlayer's knowledge of the audio files the app plays, a system speech engine that
 * reports itself ready, and a microphone fed from a WAV file at the pace of real speech.
 */
package com.fenvero.stubs.host

import android.content.Context
import android.icu.util.ULocale
import android.media.AudioRecord
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextLanguage
import com.fenvero.app.SecureSettings
import com.fenvero.stubs.gateway.Speech
import com.fenvero.stubs.gateway.StubGateway
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Unlike the system, the microphone returns every read in full, even-sized, after sleeping as long
 * as that sound lasts: the WAV at the recording's rate once, then zeros. A player's duration is
 * the data after a 44-byte header divided by the byte rate at offset 28, so 64,044 bytes at 32,000
 * bytes a second give 2,000 ms; shorter files and non-path sources stay unknown. Classifier
 * confidences are each script's share of all letters, so mixed text yields several locales. The
 * speech engine reports ready only when speechEngineReady is called.
 */
object Host {
    /** The service address and the realtime service address, as the app's settings. */
    fun pointAt(context: Context, gateway: StubGateway) {
        context.getSharedPreferences(SecureSettings.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(SecureSettings.KEY_URL, gateway.url)
            .putString(SecureSettings.KEY_REALTIME_URL, gateway.realtimeUrl)
            .commit()
    }

    fun install(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        context.getSystemService(TextClassificationManager::class.java)!!.setTextClassifier(ScriptClassifier)
        ShadowMediaPlayer.setMediaInfoProvider(::mediaInfo)
    }

    /** The system speech engine answers the app's TextToSpeech: ready. */
    fun speechEngineReady() {
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
    }

    /** A WAV file the player is given is known to it, with its real duration. */
    private fun mediaInfo(source: DataSource): ShadowMediaPlayer.MediaInfo? {
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as? String
        val file = path?.let(::File)?.takeIf { it.isFile && it.length() > 44 } ?: return null
        val header = ByteBuffer.wrap(file.inputStream().use { it.readNBytes(44) }).order(ByteOrder.LITTLE_ENDIAN)
        val bytesPerSecond = header.getInt(28).coerceAtLeast(1)
        return ShadowMediaPlayer.MediaInfo(((file.length() - 44) * 1000 / bytesPerSecond).toInt(), 0)
    }

    /** Scores Russian or Chinese by the share of Cyrillic or Han letters, Latin text as English. */
    object ScriptClassifier : TextClassifier {
        override fun detectLanguage(request: TextLanguage.Request): TextLanguage {
            val text = request.text
            val letters = text.count(Char::isLetter).coerceAtLeast(1)
            val scores = mapOf(
                "ru" to text.count { it in 'А'..'я' || it == 'Ё' || it == 'ё' },
                "zh" to text.count { it in '\u3400'..'\u9fff' || it in '\uf900'..'\ufaff' },
                "en" to text.count { it in 'a'..'z' || it in 'A'..'Z' },
            ).filterValues { it > 0 }
            return scores.entries.sortedByDescending { it.value }
                .fold(TextLanguage.Builder()) { builder, (language, count) ->
                    builder.putLocale(ULocale.forLanguageTag(language), count.toFloat() / letters)
                }.build()
        }
    }

    /**
     * Every recording hears [wav] once, converted to the recording's rate, then silence; reads take
     * as long as the sound they return.
     */
    fun microphone(wav: File) {
        // Robolectric asks for the source at every read, so each recording keeps its own.
        val sources = java.util.WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record: AudioRecord -> synchronized(sources) { sources.getOrPut(record) { source(wav, record) } } }
    }

    private fun source(wav: File, record: AudioRecord): ShadowAudioRecord.AudioRecordSource {
        val pcm = Speech.resample(wav, record.sampleRate)
        var position = 0
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val count = sizeInBytes - sizeInBytes % 2
                val available = (pcm.size - position).coerceIn(0, count)
                System.arraycopy(pcm, position, audioData, offsetInBytes, available)
                audioData.fill(0, offsetInBytes + available, offsetInBytes + count)
                position += available
                Thread.sleep(count * 1000L / (record.sampleRate * 2))
                return count
            }
        }
    }
}
