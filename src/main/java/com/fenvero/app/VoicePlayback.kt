/*
 * Holds one process-wide speech tempo, clamped to 0.80–1.50 on every write, and applies it to an
 * AudioTrack with pitch unchanged; speedFor ignores the language and returns that tempo.
 */
package com.fenvero.app

import android.media.AudioTrack
import android.media.PlaybackParams

/** Central playback tempo for synthesized speech. */
internal object VoicePlayback {
    const val SPEED = 1.20f

    @Volatile
    var selectedSpeed = SPEED
        set(speed) {
            field = speed.coerceIn(0.80f, 1.50f)
        }

    fun speedFor(language: String?): Float = selectedSpeed

    fun applyTo(track: AudioTrack, speed: Float = selectedSpeed) {
        track.playbackParams = PlaybackParams()
            .allowDefaults()
            .setSpeed(speed)
            .setPitch(1.0f)
    }
}
