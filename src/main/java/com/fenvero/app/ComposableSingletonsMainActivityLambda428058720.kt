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
internal object ComposableSingletonsMainActivityLambda428058720 {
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
            // The header and the content each get their own TranslatorUiState, so the autoPlay set
            // here does not reach the content below.
            Header(
                state = TranslatorUiState(autoPlay = true),
                online = false,
                onSwitchSide = {},
            )
            // The unnamed trailing lambdas bind by position, so they must keep the order of
            // TranslatorContent's parameters after onConfirmAsked. Every callback does nothing, so
            // taps here change no state.
            TranslatorContent(
                state = TranslatorUiState(
                    result = TranslationResult(
                        source = "Можно отправить сегодня?",
                        translation = "今天可以发货吗？",
                        sourceLang = "ru",
                        targetLang = "zh",
                    ),
                ),
                online = false,
                historyBottomPadding = 0.dp,
                sourceLanguageLabel = "",
                targetLanguageLabel = "ru",
                showGuestRecorder = false,
                onTranslate = { _, _ -> },
                onPlayUserMessageSample = {},
                onPlayTranslation = {},
                onConfirmAsked = {},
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
