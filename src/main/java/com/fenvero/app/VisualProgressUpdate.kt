package com.fenvero.app

private class VisualProgressUpdate(
    private val model: TranslatorViewModel,
    private val progress: String?
) {
    fun update() {
        // Replaces only the progress text; all other UI fields carry over unchanged.
        model._ui.value = model._ui.value.copy(progress = progress)
    }
}
