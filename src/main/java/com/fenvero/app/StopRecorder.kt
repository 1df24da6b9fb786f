package com.fenvero.app

internal fun TranslatorViewModel.stopRecorder(): ByteArray =
    recorder.stop()
