/*
 * Builds the Translate tab from composables that hold almost no state: TranslatorContent receives
 * everything through parameters and callbacks. It works out which result is on screen
 * (shownResult), which language is the source and whether the user is mid-edit, then passes these
 * to two LanguagePanel instances and the TranslatorControls row. Only each panel's enlarged flag
 * and text field value are remembered locally. The swap and target-language actions are composed
 * here from onSwap, onTargetLanguage and onEditor, so this file fixes the order of those calls.
 */
package com.fenvero.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** App title, the balance of a signed-in account and the way to the profile. */
@Composable
fun Header(state: TranslatorUiState, twoPane: Boolean, onProfile: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = if (twoPane) 24.dp else 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Переводчик RU ⇄ 中文", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The balance appears only when state.account.signedIn is true; the title's weight still
        // pushes the profile button to the far end.
        if (state.account.signedIn) {
            Text("${formatCustomerUnits(state.account.balanceMicroUnits)} юн.", color = SoftInk, fontSize = 13.sp)
        }
        IconButton(onClick = onProfile) { Icon(Icons.Outlined.Person, "Профиль", tint = Ink) }
    }
}

/**
 * The Translate tab: the language label with the connection row, a Russian and a Chinese panel
 * (side by side on wide screens), and the microphone, camera, file and translate controls.
 */
@Composable
fun TranslatorContent(
    state: TranslatorUiState,
    twoPane: Boolean,
    verticalSeamWidth: Dp,
    editor: String,
    editorLanguage: String,
    userEditing: Boolean,
    onEditor: (String, String) -> Unit,
    onTranslate: () -> Unit,
    onStartVoice: () -> Unit,
    onSwap: () -> Unit,
    onTargetLanguage: (Boolean) -> Unit,
    onPaste: (String) -> Unit,
    onClear: (String) -> Unit,
    onCamera: () -> Unit,
    onDocument: () -> Unit,
    onCopy: (TranslationResult) -> Unit,
    onSpeak: (TranslationResult) -> Unit,
    onSave: () -> Unit,
    onReadOriginal: (String, String) -> Unit = { _, _ -> },
    onStopEditing: () -> Unit = {},
    onComposition: (TextRange?) -> Unit = {},
    onStopVoice: () -> Unit = {},
    onAutoSpeakVoice: (Boolean) -> Unit = {},
    onTranslateText: (String) -> Unit = {},
) {
    val caption = state.liveCaption
    // A caption that is still set counts as live after recording stops, so the panels keep showing
    // it for as long as liveCaption is non-null.
    val isLive = state.recording || caption != null
    val committed = shownResult(state, editor)
    // The editor alone shows until the live translation has caught up with the typed text.
    val editing = userEditing && committed?.sourceText?.trim() != editor.trim()
    // Precedence: the live caption's language (the editor's until the caption has one), then the
    // editor's while editing, then the committed result's, and the editor's when there is no
    // result.
    val sourceLanguage = when {
        isLive -> caption?.sourceLanguage ?: editorLanguage
        editing -> editorLanguage
        else -> committed?.sourceLanguage ?: editorLanguage
    }
    // A swap makes the shown translation the editor's text, so the screen follows it as it follows
    // typing; on an empty editor the target chip only turns the direction round.
    val swap: () -> Unit = { onSwap(); committed?.let { onEditor(it.targetLanguage, it.translatedText) } }
    // On an empty editor the chip sets the direction and gives the editor the opposite, empty
    // language: choosing Chinese sets it to "ru". On a filled editor it runs swap, whatever value
    // was passed.
    val onTarget: (Boolean) -> Unit = { chinese -> if (editor.isBlank()) { onTargetLanguage(chinese); onEditor(if (chinese) "ru" else "zh", "") } else swap() }
    // Each enlarged flag is remembered at its own call site, so it survives recomposition; the map
    // is rebuilt each time but always holds the same two state objects.
    val enlarged = mapOf("ru" to remember { mutableStateOf(false) }, "zh" to remember { mutableStateOf(false) })
    // True while the soft keyboard takes space at the bottom of the window, as read from the IME
    // insets in pixels.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // Tapping the label area runs the same swap that the chip runs on a filled editor.
        Column(Modifier.clickable(onClick = swap)) {
            TranslatorContentSurface(state, sourceLanguage, InputLanguagePolicy.detect(editor), imeVisible, !twoPane, false, false)
        }
        Spacer(Modifier.size(8.dp))
        // Every shared argument is fixed here, so the two panel calls differ only in language and
        // modifier; a panel is the original one when its language equals sourceLanguage.
        val panel: @Composable (String, Modifier) -> Unit = { language, modifier ->
            LanguagePanel(
                modifier, language, language == sourceLanguage, state, committed, caption, isLive, editing,
                editor, editorLanguage, userEditing, imeVisible, enlarged.getValue(language), onEditor, onPaste, onClear, onCopy, onSpeak,
                onSave, onReadOriginal, onComposition, onAutoSpeakVoice,
            )
        }
        // An enlarged panel weighs 2 against 1 and takes two thirds of the space; when both are
        // enlarged the split is even again.
        val weightOf = { language: String -> if (enlarged.getValue(language).value) 2f else 1f }
        // Wide layouts put ru and zh side by side with a seam of the given width; narrow layouts
        // stack them with an 8 dp gap.
        if (twoPane) {
            Row(Modifier.weight(1f)) {
                panel("ru", Modifier.weight(weightOf("ru")))
                Spacer(Modifier.width(verticalSeamWidth))
                panel("zh", Modifier.weight(weightOf("zh")))
            }
        } else {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                panel("ru", Modifier.weight(weightOf("ru")))
                panel("zh", Modifier.weight(weightOf("zh")))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The line shows the live-text error first, else the status while no general error is
            // set, else nothing; only the live error turns it red.
            Text(
                state.liveText.error.ifBlank { if (state.error.isBlank()) state.status else "" },
                color = if (state.liveText.error.isBlank()) SoftInk else ErrorInk, fontSize = 12.sp, maxLines = 2,
                modifier = Modifier.weight(1f).padding(vertical = 4.dp),
            )
            // A failed live translation is retried on request; the text stays.
            if (state.liveText.error.isNotBlank()) TextButton(onClick = onTranslate) { Text("Повторить") }
        }
        // The translate button sends the current editor text to onTranslateText; onTranslate is
        // used only by the retry button above.
        TranslatorControls(state, userEditing, { onTranslateText(editor) }, onStartVoice, onStopVoice, onCamera, onDocument, onStopEditing, onTarget, sourceLanguage)
    }
}

/**
 * The newer of the typed and the presented result is the one on screen; the typed one only
 * while the editor still holds its text (a picked history entry replaces that text).
 */
internal fun shownResult(state: TranslatorUiState, editor: String): TranslationResult? =
    listOfNotNull(state.current, state.liveText.result?.takeIf { it.sourceText.trim() == editor.trim() }).maxByOrNull { it.time }

/**
 * LanguagePanelPolicy picks this language's text from the live caption, the committed result or
 * the editor; the field then shows either that text or the editor's own text while this panel
 * holds the editor.
 */
@Composable
private fun LanguagePanel(
    modifier: Modifier,
    language: String,
    originalPanel: Boolean,
    state: TranslatorUiState,
    committed: TranslationResult?,
    caption: RealtimeCaption?,
    isLive: Boolean,
    editing: Boolean,
    editor: String,
    editorLanguage: String,
    userEditing: Boolean,
    imeVisible: Boolean,
    enlarged: MutableState<Boolean>,
    onEditor: (String, String) -> Unit,
    onPaste: (String) -> Unit,
    onClear: (String) -> Unit,
    onCopy: (TranslationResult) -> Unit,
    onSpeak: (TranslationResult) -> Unit,
    onSave: () -> Unit,
    onReadOriginal: (String, String) -> Unit,
    onComposition: (TextRange?) -> Unit,
    onAutoSpeakVoice: (Boolean) -> Unit,
) = PanelSurface(modifier) {
    // Until a caption arrives, the original falls back to state.listeningPartial; committed texts
    // pass through FacePresentation for their own language.
    val copy = LanguagePanelPolicy.forLanguage(
        panelLanguage = language,
        live = isLive,
        partialSourceLanguage = caption?.sourceLanguage,
        partialOriginal = caption?.original ?: state.listeningPartial,
        partialTargetLanguage = caption?.targetLanguage,
        partialTranslation = caption?.translation.orEmpty(),
        committedSourceLanguage = committed?.sourceLanguage,
        committedOriginal = committed?.let { FacePresentation.forLanguage(it, it.sourceLanguage).text }.orEmpty(),
        committedTargetLanguage = committed?.targetLanguage,
        committedTranslation = committed?.let { FacePresentation.forLanguage(it, it.targetLanguage).text }.orEmpty(),
        editing = editing,
        editorLanguage = editorLanguage,
        editorText = editor,
    )
    // Keyed by language, so each panel keeps its own cursor and selection.
    val editorValue = remember(language) { mutableStateOf(TextFieldValue()) }
    // The field follows the editor while this panel holds it, and the panel's text otherwise.
    val shown = if (userEditing && editorLanguage == language) editor else copy.text
    // The remembered value, with its cursor and composition, is reused only while its text equals
    // what must show; other text, such as "你好", replaces it with the cursor at the end
    // (TextRange(2)).
    val visibleEditorValue = editorValue.value.takeIf { it.text == shown } ?: TextFieldValue(shown, TextRange(shown.length))
    LanguagePanelBody(
        false, false, language, originalPanel, userEditing && editorLanguage == language, onClear, onEditor,
        committed, copy, isLive, state, onSpeak, committed != null && !isLive, onCopy,
        remember(language) { mutableStateOf(false) }, onPaste, onReadOriginal, enlarged, onSave, onAutoSpeakVoice,
    )
    // The text area takes the height left in the panel's column; LanguagePanelBoxContent returns
    // content that is applied to this scope.
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        // Typing is blocked while a live turn runs or state.busy is set, and only the panel whose
        // language matches editorLanguage counts as editing.
        LanguagePanelBoxContent(
            originalPanel = originalPanel,
            canType = !isLive && !state.busy,
            headerHidden = false,
            extraCompact = false,
            compact = false,
            copy = copy,
            visibleEditorValue = visibleEditorValue,
            readingFontSize = state.translationFontSizeSp,
            editorImeVisible = imeVisible,
            state = state,
            editorBringIntoView = remember { BringIntoViewRequester() },
            onCompositionChanged = onComposition,
            onEditor = onEditor,
            language = language,
            keyboardFocus = remember { FocusRequester() },
            userEditing = userEditing && editorLanguage == language,
            editorValue = editorValue,
            isLive = isLive,
            partialSourceLanguage = caption?.sourceLanguage,
        )(this)
    }
}

@Composable
private fun PanelSurface(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Every panel is a white card with 20 dp corners that fills the width its modifier leaves.
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = White) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp), content = content)
    }
}

/** Hold the microphone to speak; the camera, a file or the translate button otherwise. */
@Composable
private fun TranslatorControls(
    state: TranslatorUiState,
    userEditing: Boolean,
    onTranslate: () -> Unit,
    onStartVoice: () -> Unit,
    onStopVoice: () -> Unit,
    onCamera: () -> Unit,
    onDocument: () -> Unit,
    onStopEditing: () -> Unit,
    onTargetLanguage: (Boolean) -> Unit,
    sourceLanguage: String,
) {
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // While editing, camera and file give way so that the row fits a phone's width.
        if (!userEditing) {
            ControlIcon(Icons.Outlined.CameraAlt, "Перевести фото", onCamera)
            ControlIcon(Icons.Outlined.AttachFile, "Перевести файл", onDocument)
        }
        // The chip names the target. With a zh source it shows → RU and a tap passes true, so on
        // an empty editor onTarget sets the editor to "ru" and the direction becomes ru → zh.
        Text(
            if (sourceLanguage == "zh") "→ RU" else "→ 中文",
            color = DeepSea, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 6.dp).clickable { onTargetLanguage(sourceLanguage == "zh") },
        )
        Spacer(Modifier.weight(1f))
        if (userEditing) {
            Button(onClick = { onStopEditing() }, enabled = !state.busy, contentPadding = ButtonPadding) { Text("Готово") }
            Spacer(Modifier.width(8.dp))
        }
        // Translate is disabled while busy or recording, so a typed translation cannot start
        // during voice input.
        Button(onClick = onTranslate, enabled = !state.busy && !state.recording, contentPadding = ButtonPadding) { Text("Перевести") }
        Spacer(Modifier.width(10.dp))
        // The circle turns ErrorInk while recording; pointerInput is keyed on both callbacks, so a
        // new pair restarts the handler instead of the old pair firing.
        Box(
            Modifier.size(56.dp)
                .background(if (state.recording) ErrorInk else DeepSea, CircleShape)
                .semantics { contentDescription = if (state.recording) "Отпустите, чтобы перевести" else "Удерживайте микрофон" }
                .pointerInput(onStartVoice, onStopVoice) {
                    // Press and hold: onStartVoice fires on touch down, and onStopVoice fires when
                    // the finger lifts or the gesture is cancelled, since tryAwaitRelease returns
                    // in both cases.
                    detectTapGestures(onPress = {
                        onStartVoice()
                        tryAwaitRelease()
                        onStopVoice()
                    })
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Mic, null, tint = White)
        }
    }
}

/**
 * Shared by the Готово and Перевести buttons, with less horizontal padding than Material's
 * default.
 */
private val ButtonPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)

@Composable
private fun RowScope.ControlIcon(icon: androidx.compose.ui.graphics.vector.ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, description, tint = Ink) }
}
