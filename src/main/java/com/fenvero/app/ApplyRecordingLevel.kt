package com.fenvero.app

internal fun TranslatorViewModel.applyRecordingLevel(recordingGeneration: Long, level: Float) {
        // Unlike buffered levels, this also waits until the recording is verified.
        if (recordingGeneration == finalGeneration && _ui.value.recording && recordingVerified) {
            _ui.value = _ui.value.copy(level = level)
        }
    }
