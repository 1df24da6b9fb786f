package com.fenvero.app

internal fun TranslatorViewModel.applyBufferedLevel(generation: Long, level: Float) {
        // Drops levels from a stale generation or that arrive after recording stops.
        if (generation == finalGeneration && _ui.value.recording) {
            _ui.value = _ui.value.copy(level = level)
        }
    }
