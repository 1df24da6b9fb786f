/*
 * Debounces live translation of an edited draft. edit decides which trimmed part of the text is
 * stable enough to translate and publishes a new LiveTextState through onState. It then starts a
 * single pump coroutine that keeps translating while requestedSource keeps changing. A generation
 * counter, shared by cancelPending, startPump and the pump, ties each coroutine to the request
 * that started it, so results from a superseded run are dropped. State lives in plain vars with no
 * locking.
 */
package com.fenvero.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LiveTextTranslation(
    private val scope: CoroutineScope,
    private val translate: suspend (String) -> TranslationResult,
    private val onState: (LiveTextState) -> Unit,
    private val refreshIntervalMs: Long = 100,
) {
    /**
     * Last published state; every change goes through publish, so onState sees each one.
     */
    var state = LiveTextState()
        private set
    /**
     * Cleared by pause; the pump checks it on each turn and after translate returns.
     */
    private var active = false
    /**
     * Trimmed text the pump should translate; blank when nothing stable is available.
     */
    private var requestedSource = ""
    /**
     * Bumped by each cancel and each pump start; a pump holding an older value is stale.
     */
    private var generation = 0L
    private var pending: Job? = null

    fun edit(
        text: String,
        language: String = state.sourceLanguage,
        composing: Boolean = false,
        compositionStart: Int? = null,
        compositionEnd: Int? = null,
    ) {
        // Input beyond 5,000 characters is dropped before anything else sees it.
        val next = text.take(5_000)
        val source = InputLanguagePolicy.source(next, language)
        val span = if (!composing || compositionStart == null || compositionEnd == null) {
            null
        } else {
            // Bounds are clamped into the text, so an out-of-range or reversed span becomes empty;
            // e.g. start 8 and end 3 on "hello" give 5 until 3.
            val first = compositionStart.coerceIn(0, next.length)
            val last = compositionEnd.coerceIn(0, next.length)
            first until last
        }
        // Text still being composed as Latin letters (e.g. pinyin) is held back from translation.
        val composition = when {
            span != null && !span.isEmpty() -> next.substring(span)
            composing -> next
            else -> ""
        }.takeIf {
            composing &&
                it.any(Char::isLetter) &&
                it.none {
                    character -> character in '\u0410'..'\u044F' || character == 'ё' ||
                    character == 'Ё' || character in '\u3400'..'\u9FFF'
                }
        }
        // Only a composition that ends at the last character lets the text before it be
        // translated; any other composition leaves an empty prefix. E.g. "привет ni" with span 7
        // until 9 yields "привет".
        val immutablePrefix = when {
            composition != null && span != null && span.last == next.lastIndex ->
                next.take(span.first).trim()
            composition != null -> ""
            else -> next.trim()
        }
        // Nothing changed since the last edit while active, so nothing is republished or
        // restarted.
        if (active && next == state.draft &&
            source == state.sourceLanguage && immutablePrefix == requestedSource
        ) return
        // A language switch makes an in-flight translation stale, so it is cancelled before state
        // is rebuilt.
        if (source != state.sourceLanguage) cancelPending()
        active = true
        requestedSource = immutablePrefix
        // The old result survives only for the same language and a non-blank draft.
        publish(
            LiveTextState(
                draft = next,
                sourceLanguage = source,
                result = state.result?.takeIf { it.sourceLanguage == source && next.isNotBlank() },
                translating = pending?.isActive == true,
            ),
        )
        // Nothing translatable yet: stop the pump, but keep the result while the draft still has
        // text.
        if (requestedSource.isBlank()) {
            cancelPending()
            publish(
                state.copy(
                    result = state.result?.takeIf { next.isNotBlank() },
                    translating = false,
                ),
            )
        }
        else if (InputLanguagePolicy.unsupportedSpeech(requestedSource))
            cancelPending().also {
                publish(
                    state.copy(
                        result = null,
                        translating = false,
                        error = "Поддерживаются русский и китайский языки",
                    ),
                )
            }
        else startPump()
    }

    /**
     * Translates the whole trimmed draft, including any composing part, and bypasses the
     * matching-result shortcut in startPump.
     */
    fun retry() {
        active = true
        cancelPending()
        requestedSource = state.draft.trim()
        publish(state.copy(error = ""))
        startPump(force = true)
    }

    fun pause() {
        active = false
        cancelPending()
        publish(state.copy(translating = false))
    }

    /**
     * Bumping generation first makes the old pump's finally skip clearing pending, which now
     * belongs to a newer owner.
     */
    private fun cancelPending() {
        generation++
        pending?.cancel()
        pending = null
    }

    private fun startPump(force: Boolean = false) {
        // At most one pump runs; a running one picks up the new requestedSource on its next turn.
        if (pending?.isActive == true || requestedSource.isBlank()) return
        if (InputLanguagePolicy.unsupportedSpeech(requestedSource)) return publish(
            state.copy(
                translating = false,
                error = "Поддерживаются русский и китайский языки",
            ),
        )
        if (!force && state.result?.sourceText?.trim() == requestedSource) return
        val myGeneration = ++generation
        // Started lazily so pending is assigned before the body can run and clear it.
        pending = scope.launch(start = CoroutineStart.LAZY) {
            try {
                while (active && myGeneration == generation &&
                    requestedSource.isNotBlank()
                ) {
                    // Snapshot the field and detected source language together
                    // so a fast switch cannot publish a stale/mixed result.
                    val source = requestedSource
                    val sourceLanguage = state.sourceLanguage
                    publish(state.copy(translating = true, error = ""))
                    try {
                        val translated = translate(source)
                        if (!active || myGeneration != generation) return@launch
                        // Publishes only if the language is unchanged and the request still
                        // extends the translated text, so a result for "hel" shows while "hello"
                        // is pending, but not after a rewrite.
                        if (state.sourceLanguage == sourceLanguage &&
                            requestedSource.startsWith(source)
                        ) publish(state.copy(result = translated))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        if (!active || myGeneration != generation) return@launch
                        // A failure on outdated text is ignored and the loop retries with the
                        // newer text.
                        if (source == requestedSource)
                            return@launch publish(
                                state.copy(
                                    error = "Не удалось перевести. Текст " +
                                        "сохранён — проверьте связь и повторите",
                                ),
                            )
                    }
                    // Stops once the translated text is current; otherwise it waits
                    // refreshIntervalMs and translates again.
                    if (source == requestedSource)
                        return@launch
                    delay(refreshIntervalMs)
                }
            } finally {
                // Only the current generation clears pending and the translating flag.
                if (myGeneration == generation) {
                    pending = null
                    publish(state.copy(translating = false))
                }
            }
        }
        pending?.start()
    }

    private fun publish(next: LiveTextState) {
        state = next
        onState(next)
    }
}
