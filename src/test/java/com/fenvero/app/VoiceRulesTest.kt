/*
 * Checks the voice rules without audio or UI: which way a spoken phrase is routed, when a streamed
 * realtime turn may be committed, when system speech is used instead of streamed audio, and how
 * PCM bytes are cut into frames and queued for sending.
 */
package com.fenvero.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceRulesTest {
    @Test
    fun theRouteGoesFromTheSpokenLanguageToTheOther() {
        assertEquals("zh", RealtimeRouteLogic.targetFromSource(RealtimeRouteLogic.sourceFromTranscript("Привет")))
        assertEquals("ru", RealtimeRouteLogic.targetFromSource(RealtimeRouteLogic.sourceFromTranscript("你好")))
        // Latin speech has no route, so the target is null.
        assertNull(RealtimeRouteLogic.targetFromSource(RealtimeRouteLogic.sourceFromTranscript("hello")))
    }

    @Test
    fun aStreamedTurnIsCommittedOnlyWhenEverythingArrivedAndTheLanguagesMatch() {
        // The first case passes. Each later case changes a single input from it (a flag, the
        // target, a blank translation or allFramesSent) and must refuse.
        assertTrue(RealtimeCompletionPolicy.canCommit(true, false, "zh", "Привет", "你好"))
        assertFalse(RealtimeCompletionPolicy.canCommit(false, false, "zh", "Привет", "你好"))
        assertFalse(RealtimeCompletionPolicy.canCommit(true, true, "zh", "Привет", "你好"))
        assertFalse(RealtimeCompletionPolicy.canCommit(true, false, "en", "Привет", "hi"))
        assertFalse(RealtimeCompletionPolicy.canCommit(true, false, "zh", "Привет", " "))
        assertFalse(RealtimeCompletionPolicy.canCommit(true, false, "zh", "Привет", "你好", allFramesSent = false))
        assertTrue(RealtimeResultQuality.matchesLanguages("Привет", "你好", "ru", "zh"))
        assertFalse(RealtimeResultQuality.matchesLanguages("Привет", "Привет", "ru", "zh"))
        assertFalse(RealtimeResultQuality.matchesLanguages("Hello", "你好", "en", "zh"))
    }

    @Test
    fun systemSpeechIsSkippedAfterStreamedAudioAndFollowsAutoSpeak() {
        // The first call is the baseline, and each following call flips one flag from it and must
        // turn system speech off.
        assertTrue(VoiceDeliveryPolicy.shouldSpeakSystemTts(true, false, true, false, false, "openai"))
        assertFalse(VoiceDeliveryPolicy.shouldSpeakSystemTts(true, true, true, false, false, "openai"))
        assertFalse(VoiceDeliveryPolicy.shouldSpeakSystemTts(false, false, true, false, false, "openai"))
        assertFalse(VoiceDeliveryPolicy.shouldSpeakSystemTts(true, false, false, false, false, "openai"))
        assertFalse(VoiceDeliveryPolicy.shouldSpeakSystemTts(true, false, true, true, false, "openai"))
        assertTrue(VoiceDeliveryPolicy.useBufferedRealtimeAudio(true, false, false, false))
        // Buffered realtime audio is off once the last flag is set.
        assertFalse(VoiceDeliveryPolicy.useBufferedRealtimeAudio(true, false, false, true))
    }

    @Test
    fun pcmIsCutIntoWholeFramesAndAnOddTailIsReported() {
        val assembler = PcmFrameAssembler(4)
        // Three bytes make no 4-byte frame. Three more make six, so one frame goes out and 5, 6
        // are left.
        assertEquals(1, assembler.append(byteArrayOf(1, 2, 3)).size + assembler.append(byteArrayOf(4, 5, 6)).size)
        assertArrayEquals(byteArrayOf(5, 6), assembler.finish())
        val odd = PcmFrameAssembler(4).apply { append(byteArrayOf(1, 2, 3)) }
        // finish returns only whole 2-byte samples, so of 1, 2, 3 it keeps 1, 2 and reports the
        // odd byte.
        assertArrayEquals(byteArrayOf(1, 2), odd.finish())
        assertEquals(1, odd.incompleteSampleBytes)
    }

    @Test
    fun theLiveQueueCapsTheRecordingAndKeepsAFrameWhoseSendFailed() {
        val queue = LivePcmQueue(maximum = 10_000)
        queue.append(ByteArray(9_600))
        // 9,600 plus 401 is 10,001, one byte past the maximum, and those 401 bytes are never
        // queued.
        assertEquals("Запись слишком длинная", runCatching { queue.append(ByteArray(401)) }.exceptionOrNull()?.message)
        assertEquals("Не удалось отправить звук", runCatching { queue.drain { false } }.exceptionOrNull()?.message)
        // A refused send leaves sentBytes at 0, so the frame stays queued.
        assertEquals(0L, queue.sentBytes)
        val sent = mutableListOf<Int>()
        queue.finish()
        queue.drain { sent += it.size; true }
        // After finish, the kept 9,600 bytes go out as two 4,800-byte frames.
        assertEquals(listOf(4_800, 4_800), sent)
    }
}
