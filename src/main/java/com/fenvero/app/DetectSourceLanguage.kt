package com.fenvero.app

internal fun TranslatorViewModel.detectSourceLanguage(source: String): String =
    SupportedSpeechLanguage.detect(application, source)
