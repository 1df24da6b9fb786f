/*
 * Draws the translator's main screen as a composable that takes the scaffold's inner padding: an
 * optional header, the page for the current tab and an error banner on top. The class holds the
 * activity-level state holders, launchers and callbacks and wraps them in lambdas that are handed
 * to each page. Most actions either write the shared editor, editorLanguage, userEditing and
 * editorComposing states or call the view model. Moving between pages only assigns tab.value,
 * which recomposes the when block with the chosen page.
 */
package com.fenvero.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * As a composable function type from PaddingValues, an instance can be passed wherever content
 * taking padding is expected and is then called with that padding. The MutableState fields are the
 * caller's own holders, so writes made here are seen by every other reader of them and trigger
 * recomposition.
 */
internal class TranslatorAppContent(
    private val keyboardVisible: Boolean,
    private val twoPane: Boolean,
    private val tab: MutableState<Tab>,
    private val uiState: State<TranslatorUiState>,
    private val vm: TranslatorViewModel,
    private val verticalSeamWidth: Dp,
    private val editorLanguage: MutableState<String>,
    private val editor: MutableState<String>,
    private val userEditing: MutableState<Boolean>,
    private val tts: TextToSpeech?,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val clipboard: ClipboardManager,
    private val pendingCamera: MutableState<Uri?>,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val document: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val copyResult: (TranslationResult) -> Unit,
    private val replayOrSpeak: (TranslationResult) -> Unit,
    private val saveDocument: ManagedActivityResultLauncher<String, Uri?>,
    private val gallery: ManagedActivityResultLauncher<String, Uri?>,
    private val assetSaver: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val supportStateHolder: SaveableStateHolder,
    private val token: MutableState<String>,
    private val endpoint: MutableState<String>,
    private val editorComposing: MutableState<TextRange?>,
    private val ttsReady: MutableState<Boolean>,
    private val assetToSave: MutableState<TranslatedAsset?>,
) : @Composable (PaddingValues) -> Unit {
    // Lays out one Box holding a Column, which stacks the optional header over the current page.
    // The error banner is drawn after the Column, so it sits on top of the page.
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Read by delegation, so each read returns uiState's current value. The header and the
        // banner check use it, while the pages read uiState.value directly.
        val state by uiState
        // clipToBounds comes after padding, so the clip uses the padded area and nothing a page or
        // the banner draws shows outside it.
        Box(Modifier.fillMaxSize().padding(padding).clipToBounds()) {
            Column(Modifier.fillMaxSize()) {
                // The header appears only on the Translate tab and is hidden while the keyboard is
                // visible.
                if (tab.value == Tab.Translate && !keyboardVisible) {
                    // Keyed on tab, so the same switch-to-Profile lambda is reused across
                    // recompositions instead of being rebuilt each time.
                    Header(state, twoPane, remember(tab) { { tab.value = Tab.Profile } })
                }

                // weight(1f) gives the page all height left below the header, so the page grows
                // when the header is hidden.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (tab.value) {
                    // Arguments are positional and must follow TranslatorContent's parameter
                    // order. An edit picks its language through InputLanguagePolicy.source and
                    // keeps at most 5000 characters. Retry first pushes the editor's text and
                    // language into the view model, then retries. Clear empties the editor and
                    // drops any composing range. Pause stops text translation and clears
                    // userEditing. Speaking the original builds a TranslationResult whose source
                    // and translation are both the given text, in the given language.
                    Tab.Translate -> TranslatorContent(
                        state,
                        twoPane,
                        verticalSeamWidth,
                        editor.value,
                        editorLanguage.value,
                        userEditing.value,
                        remember(editorLanguage, editor, userEditing) { { lang: String, value: String -> editorLanguage.value = InputLanguagePolicy.source(value, lang); editor.value = value.take(5000); userEditing.value = true } },
                        remember(vm, editor, editorLanguage) { { vm.editText(editor.value, editorLanguage.value); vm.retryText() } },
                        remember(tts, vm, userEditing, context, permissionLauncher) { { startVoiceInput(tts, vm, context, permissionLauncher, editorComposing, userEditing) } },
                        remember(vm) { vm::swapLanguages },
                        remember(vm) { vm::setTargetLanguage },
                        remember(clipboard, context, editorLanguage, editor, userEditing) { { lang: String ->
                            val pasted = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
                            // A missing clip, a null item text or a whitespace-only clip leaves
                            // the editor, its language and userEditing unchanged.
                            if (!pasted.isNullOrBlank()) {
                                // Pasted text keeps its detected language, otherwise the current one.
                                editorComposing.value = null
                                editorLanguage.value = InputLanguagePolicy.detect(pasted) ?: lang
                                // Uses the same 5000-character cap as typed edits. A
                                // 6000-character clip, for example, keeps only its first 5000
                                // characters.
                                editor.value = pasted.take(5000)
                                userEditing.value = true
                            }
                        } },
                        remember(editorLanguage, editor, userEditing) { { lang: String -> editorComposing.value = null; editorLanguage.value = lang; editor.value = ""; userEditing.value = true } },
                        remember(context, pendingCamera, camera) { { launchCamera(context, camera, pendingCamera) } },
                        remember(document) { { document.launch(arrayOf("*/*")) } },
                        copyResult,
                        replayOrSpeak,
                        remember(saveDocument) { { saveDocument.launch("ruzh-translation.txt") } },
                        remember(context, tts, uiState) { { value: String, language: String ->
                            speak(
                                context,
                                tts,
                                ttsReady,
                                uiState,
                                TranslationResult(
                                    value,
                                    value,
                                    language,
                                    language,
                                    "system_tts_original",
                                )
                            )
                        } },
                        remember(vm, userEditing) { { vm.pauseText(); editorComposing.value = null; userEditing.value = false } },
                        remember { { preedit: TextRange? -> editorComposing.value = preedit } },
                        onStopVoice = remember(vm) { StopRecordingRef(vm) },
                        onAutoSpeakVoice = remember(vm) { SetAutoSpeakAfterVoiceRef(vm) },
                        onTranslateText = remember(vm) { { text: String -> vm.translate(text) } },
                    )

                    // Reading uiState.value inside composition subscribes this page to the state,
                    // so it recomposes with fresh offline-model data.
                    Tab.Dictionary -> DictionaryPage(uiState.value, vm::downloadOffline, vm::cancelOfflineDownload, vm::deleteOfflineModels, vm::setOfflineOnly)
                    // Picking a history entry loads its source text, capped at 5000 characters,
                    // and its language, clears userEditing, returns to the Translate tab and
                    // presents the entry there through showHistory.
                    Tab.History -> HistoryPage(uiState.value.history, vm::deleteHistoryItem, { result -> editor.value = result.sourceText.take(5000); editorLanguage.value = result.sourceLanguage; userEditing.value = false; tab.value = Tab.Translate; ShowHistoryRef(vm)(result) })
                    // The first argument is true for the camera page, which shows the photo asset.
                    // Its two pick actions open the camera and the image gallery. Save hands
                    // assetSaver and assetToSave to saveAsset, and share goes through shareAsset.
                    Tab.Camera -> VisualFilePage(true, uiState.value, uiState.value.photoAsset, { launchCamera(context, camera, pendingCamera) }, { gallery.launch("image/*") }, { saveAsset(assetSaver, assetToSave, it) }, { shareAsset(context, it) }, vm::clearPhotoAsset)
                    Tab.Files -> VisualFilePage(false, uiState.value, uiState.value.documentAsset, { document.launch(arrayOf("application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")) }, { document.launch(arrayOf("application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")) }, { saveAsset(assetSaver, assetToSave, it) }, { shareAsset(context, it) }, onDocumentOption = vm::selectDocument)
                    // Both sign-in lambdas call vm.loginCustomer and differ only in the fourth
                    // argument: false for the first and true for the second.
                    Tab.Profile -> CustomerProfilePage(
                        uiState.value.account,
                        vm::refreshCustomerAccount,
                        { email, password, invitation, accepted -> vm.loginCustomer(email, password, invitation, false, accepted) },
                        vm::logoutCustomer,
                        { tab.value = Tab.Settings },
                        { email, password, invitation, accepted -> vm.loginCustomer(email, password, invitation, true, accepted) },
                        { tab.value = Tab.Billing },
                        onRedeem = remember(vm) { RedeemCustomerCodeRef(vm) },
                        onCheckout = remember(vm) { CheckoutCustomerRef(vm) },
                    )
                    // Saved support state is kept per customer e-mail.
                    Tab.Support -> supportStateHolder.SaveableStateProvider(uiState.value.account.email) {
                        // The page receives the tab holder itself rather than its value, so it can
                        // both read and change the current tab.
                        SupportPageContent(tab, uiState)
                    }
                    // Settings moves to History or Support only by setting the tab. Saving the
                    // connection reads endpoint.value and token.value when the action fires, not
                    // when the page is composed.
                    Tab.Settings -> CustomerSettingsPage(uiState.value, vm::setAutoSpeakAfterVoice, vm::setPreferMaleVoice, { tab.value = Tab.History }, vm::clearHistory, { tab.value = Tab.Support },
                        onVerifiedVoice = vm::setVerifiedVoiceMode,
                        onRealtimeVoice = vm::setRealtimeVoice,
                        onSpeechSpeed = remember(vm) { SetTranslationSpeechSpeedRef(vm) },
                        onFontSize = remember(vm) { SetTranslationFontSizeRef(vm) },
                        token = token,
                        onSaveConnection = { vm.saveConfiguration(endpoint.value, token.value) },
                        onCheckConnection = vm::checkConnection,
                    )
                    // Going back from billing returns to the profile.
                    Tab.Billing -> CustomerBillingPage({ tab.value = Tab.Profile }, vm::loadCustomerBilling)
                    }
                }
            }
            // The banner is drawn last, so it overlays the page at the top centre. It appears
            // whenever state.error is not blank and the tab is not Support. It shows
            // uiState.value.error, which is the same value that state.error reads.
            if (state.error.isNotBlank() && tab.value != Tab.Support) Box(Modifier.align(Alignment.TopCenter).padding(horizontal = 12.dp, vertical = 58.dp)) { ErrorBanner(uiState.value.error, remember(vm) { { vm.dismissError() } }) }
        }
    }
}
