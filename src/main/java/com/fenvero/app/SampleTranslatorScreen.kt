package com.fenvero.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Header and translator content filled with a sample ru → zh translation. */
internal object SampleTranslatorScreen {
    /**
     * The header sits above the translator content, and Paper fills the whole screen behind both.
     */
    val content: @Composable () -> Unit = {
        Column(
            Modifier
                .fillMaxSize()
                .background(Paper),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header and the content each get their own TranslatorUiState, so the auto-speak set
            // here does not reach the content below.
            Header(
                state = TranslatorUiState(autoSpeakAfterVoice = true),
                twoPane = false,
                onProfile = {},
            )
            // The unnamed trailing lambdas bind by position, so they must keep the order of
            // TranslatorContent's parameters after onSwap. Every callback does nothing, so
            // taps here change no state.
            TranslatorContent(
                state = TranslatorUiState(
                    current = TranslationResult(
                        sourceText = "Можно отправить сегодня?",
                        translatedText = "今天可以发货吗？",
                        sourceLanguage = "ru",
                        targetLanguage = "zh",
                    ),
                ),
                twoPane = false,
                verticalSeamWidth = 0.dp,
                editor = "",
                editorLanguage = "ru",
                userEditing = false,
                onEditor = { _, _ -> },
                onTranslate = {},
                onStartVoice = {},
                onSwap = {},
                { _: Boolean -> },
                { _: String -> },
                { _: String -> },
                {},
                {},
                { _: TranslationResult -> },
                { _: TranslationResult -> },
                {},
            )
        }
    }
}
