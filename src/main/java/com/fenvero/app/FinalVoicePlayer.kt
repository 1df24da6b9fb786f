/*
 * Plays a list of audio files back to back, one MediaPlayer at a time, at a shared speed clamped
 * to 0.8–1.5 with pitch held at 1. Each play or stop raises a generation counter, and every
 * listener checks its captured token and that its player is still current, so callbacks from a
 * replaced or stopped run do nothing. A run calls onStart when the first file begins, onDone after
 * the last one completes, and onError on an empty list or a failure.
 */
package com.fenvero.app

import android.media.MediaPlayer
import android.media.PlaybackParams
import java.io.File

class FinalVoicePlayer {
    private var current: MediaPlayer? = null
    private var generation = 0L
    @Volatile private var currentSpeed = VoicePlayback.speedFor(null)

    /**
     * Also pushes the clamped speed to a player that is already running; if that fails, the error
     * is ignored and the stored speed still applies to the next file that is prepared.
     */
    fun setSpeed(speed: Float) {
        currentSpeed = speed.coerceIn(
            0.8f,
            1.5f
        )
        try {
            current?.playbackParams = PlaybackParams()
                .allowDefaults()
                .setSpeed(currentSpeed)
                .setPitch(1f)
        } catch (_: Exception) {
        }
    }

    fun stop() {
        // Raising the generation before the release makes every listener of the old run return
        // early.
        generation += 1L
        val player = current
        current = null
        try {
            player?.stop()
        } catch (_: Exception) {
        }
        player?.release()
    }

    fun play(
        file: File,
        onStart: () -> Unit,
        onDone: () -> Unit,
        onError: () -> Unit
    ) = play(listOf(file), onStart, onDone, onError)

    fun play(
        files: List<File>,
        onStart: () -> Unit,
        onDone: () -> Unit,
        onError: () -> Unit,
        volume: Float = 1f,
        speed: Float = currentSpeed
    ) {
        currentSpeed = speed.coerceIn(
            0.8f,
            1.5f
        )
        stop()
        // The token is read after stop() has raised the generation, so it matches only this run.
        val token = generation
        if (files.isEmpty()) {
            onError()
            return
        }
        playAt(token, volume, files, onError, onStart, onDone, 0)
    }

    private fun playAt(
        token: Long,
        volume: Float,
        files: List<File>,
        onError: () -> Unit,
        onStart: () -> Unit,
        onDone: () -> Unit,
        index: Int
    ) {
        if (token != generation) return
        val player = MediaPlayer()
        current = player
        try {
            player.setVolume(volume, volume)
            player.setDataSource(files[index].absolutePath)
            player.setOnPreparedListener { mediaPlayer ->
                if (current !== mediaPlayer || token != generation) return@setOnPreparedListener
                try {
                    mediaPlayer.playbackParams = PlaybackParams()
                        .allowDefaults()
                        .setSpeed(currentSpeed)
                        .setPitch(1f)
                    mediaPlayer.start()
                    if (index == 0) onStart()
                } catch (_: Exception) {
                    stop()
                    onError()
                }
            }
            player.setOnCompletionListener { mediaPlayer ->
                if (current !== mediaPlayer || token != generation) return@setOnCompletionListener
                current = null
                mediaPlayer.release()
                // Completion releases this player and prepares the next file; with three files,
                // the third completion calls onDone.
                if (index + 1 < files.size) {
                    playAt(
                        token,
                        volume,
                        files,
                        onError,
                        onStart,
                        onDone,
                        index + 1
                    )
                } else {
                    onDone()
                }
            }
            player.setOnErrorListener { mediaPlayer, _, _ ->
                if (current === mediaPlayer && token == generation) {
                    stop()
                    onError()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.prepareAsync()
        } catch (_: Exception) {
            stop()
            onError()
        }
    }
}
