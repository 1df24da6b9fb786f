package com.fenvero.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.UUID

class MainActivity : ComponentActivity() {
    private val vm: TranslatorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { MaterialTheme(colorScheme = lightColorScheme(primary = DeepSea, background = Paper)) { TranslatorApp(vm) } }
    }

    override fun onStart() {
        super.onStart()
        vm.setForeground(true)
    }

    override fun onStop() {
        vm.setForeground(false)
        super.onStop()
    }
}

/** Holds the editor, tab and launcher state that every page of TranslatorAppContent shares. */
@Composable
fun TranslatorApp(vm: TranslatorViewModel) {
    val context = LocalContext.current
    val uiState = vm.ui.collectAsState()
    val tab = rememberSaveable { mutableStateOf(Tab.Translate) }
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val twoPane = LocalConfiguration.current.screenWidthDp >= 600
    val editor = rememberSaveable { mutableStateOf("") }
    val editorLanguage = rememberSaveable { mutableStateOf("ru") }
    val userEditing = rememberSaveable { mutableStateOf(false) }
    val editorComposing = remember { mutableStateOf<TextRange?>(null) }
    val ttsReady = remember { mutableStateOf(false) }
    val tts = remember { TextToSpeech(context) { ttsReady.value = it == TextToSpeech.SUCCESS } }
    DisposableEffect(tts) { TtsDisposable(tts) }
    val clipboard = remember { context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    val pendingCamera = rememberSaveable { mutableStateOf<Uri?>(null) }
    val assetToSave = remember { mutableStateOf<TranslatedAsset?>(null) }
    val token = rememberSaveable { mutableStateOf("") }
    val endpoint = rememberSaveable { mutableStateOf(uiState.value.endpoint) }
    val supportStateHolder = rememberSaveableStateHolder()

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // Push to talk: the press that asked is over, so a grant only enables the next one.
        if (!granted) Toast.makeText(context, "Нет доступа к микрофону", Toast.LENGTH_SHORT).show()
    }
    val takePhoto: (Uri) -> Unit = { uri ->
        tab.value = Tab.Camera
        vm.selectPhoto(uri)
        vm.translateSelectedPhoto()
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        pendingCamera.value?.takeIf { taken }?.let(takePhoto)
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(takePhoto) }
    // The Files tab asks for DOCX or PDF; the Translate tab sends any file to the service.
    val document = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { if (tab.value == Tab.Files) vm.translateDocument(it) else vm.translateFile(it) }
    }
    val saveDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val result = shownResult(uiState.value, editor.value)
        if (uri != null && result != null) {
            context.contentResolver.openOutputStream(uri)?.use { it.write(result.exportText().toByteArray()) }
        }
    }
    val assetSaver = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val target = result.data?.data
        val asset = assetToSave.value
        assetToSave.value = null
        if (result.resultCode == Activity.RESULT_OK && target != null && asset != null) {
            context.contentResolver.openOutputStream(target)?.use { output -> asset.file.inputStream().use { it.copyTo(output) } }
        }
    }
    val copyResult: (TranslationResult) -> Unit = remember(clipboard) {
        { clipboard.setPrimaryClip(ClipData.newPlainText("Перевод", it.translatedText)) }
    }
    val replayOrSpeak: (TranslationResult) -> Unit = remember(vm, tts) {
        { if (!vm.replayOriginalVoice(it)) speak(context, tts, ttsReady, uiState, it) }
    }

    // Typed text reaches the live translation while the user edits.
    LaunchedEffect(editor.value, editorLanguage.value, editorComposing.value, userEditing.value) {
        val composing = editorComposing.value
        if (userEditing.value) {
            vm.editText(editor.value, editorLanguage.value, composing != null, composing?.start, composing?.end)
        }
    }
    LaunchedEffect(tab.value) { vm.setVoiceScreenActive(tab.value == Tab.Translate) }
    val spokenSerial = remember { mutableLongStateOf(uiState.value.translationSerial) }
    val spokenVoiceSerial = remember { mutableLongStateOf(uiState.value.voiceResultSerial) }
    LaunchedEffect(uiState.value.translationSerial) {
        speakLatestResult(false, uiState, spokenSerial, spokenVoiceSerial, tab, context, tts, ttsReady)
    }

    Scaffold(
        containerColor = Paper,
        bottomBar = { TranslatorBottomBar(keyboardVisible, tab).Content() },
    ) { padding ->
        TranslatorAppContent(
            keyboardVisible, twoPane, tab, uiState, vm, 12.dp, editorLanguage, editor, userEditing, tts, context,
            permissionLauncher, clipboard, pendingCamera, camera, document, copyResult, replayOrSpeak, saveDocument,
            gallery, assetSaver, supportStateHolder, token, endpoint, editorComposing, ttsReady, assetToSave,
        )(padding)
    }
}

/** Push to talk: asks for the microphone once, otherwise starts recording. */
internal fun startVoiceInput(
    tts: TextToSpeech?,
    vm: TranslatorViewModel,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    editorComposing: MutableState<TextRange?>,
    userEditing: MutableState<Boolean>,
) {
    tts?.stop()
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    editorComposing.value = null
    userEditing.value = false
    vm.startRecording()
}

internal fun launchCamera(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCamera: MutableState<Uri?>,
) {
    val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "photo_${UUID.randomUUID()}.jpg")
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
    pendingCamera.value = uri
    camera.launch(uri)
}

/** Speaks a result with the system voice in its target language, at the chosen speed. */
internal fun speak(
    context: Context,
    tts: TextToSpeech?,
    ttsReady: MutableState<Boolean>,
    state: State<TranslatorUiState>,
    result: TranslationResult,
) {
    if (tts == null || !ttsReady.value) {
        Toast.makeText(context, "Системный голос ещё не готов", Toast.LENGTH_SHORT).show()
        return
    }
    val locale = if (result.targetLanguage == "zh") Locale.SIMPLIFIED_CHINESE else Locale("ru", "RU")
    tts.language = locale
    if (state.value.preferMaleVoice) {
        tts.voices?.firstOrNull { voice ->
            val name = voice.name.lowercase()
            voice.locale.language == locale.language && "male" in name && "female" !in name
        }?.let { tts.voice = it }
    }
    tts.setSpeechRate(state.value.translationSpeechSpeed)
    tts.speak(result.speechText ?: result.translatedText, TextToSpeech.QUEUE_FLUSH, null, "ruzh_${result.time}")
}

internal fun saveAsset(
    assetSaver: ManagedActivityResultLauncher<Intent, ActivityResult>,
    assetToSave: MutableState<TranslatedAsset?>,
    asset: TranslatedAsset,
) {
    assetToSave.value = asset
    assetSaver.launch(
        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(asset.mimeType).putExtra(Intent.EXTRA_TITLE, asset.name)
    )
}

internal fun shareAsset(context: Context, asset: TranslatedAsset) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", asset.file)
    val send = Intent(Intent.ACTION_SEND).setType(asset.mimeType).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startOrTell(context, Intent.createChooser(send, asset.name))
}

internal fun openAsset(context: Context, asset: TranslatedAsset) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", asset.file)
    startOrTell(context, Intent(Intent.ACTION_VIEW).setDataAndType(uri, asset.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

private fun startOrTell(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "На телефоне нет подходящего приложения", Toast.LENGTH_SHORT).show()
    }
}
