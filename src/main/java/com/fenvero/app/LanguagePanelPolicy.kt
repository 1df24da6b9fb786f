/*
 * Picks what a ru or zh panel shows, using a fixed order of precedence. Live partial results win
 * first, then the editor while editing, then the committed original or translation, and last the
 * editor text. Empty copy results when nothing matches.
 */
package com.fenvero.app

object LanguagePanelPolicy {
    fun forLanguage(
        panelLanguage: String,
        live: Boolean,
        partialSourceLanguage: String?,
        partialOriginal: String,
        partialTargetLanguage: String?,
        partialTranslation: String,
        committedSourceLanguage: String?,
        committedOriginal: String,
        committedTargetLanguage: String?,
        committedTranslation: String,
        editing: Boolean,
        editorLanguage: String,
        editorText: String,
    ): LanguagePanelCopy {
        require(panelLanguage == "ru" || panelLanguage == "zh")
        if (live) {
            // The branch values are nullable and panelLanguage is not, so a null language never
            // matches. If source and target are equal, the source branch wins.
            return when (panelLanguage) {
                partialSourceLanguage -> LanguagePanelCopy(partialOriginal, original = true, provisional = true)
                partialTargetLanguage -> LanguagePanelCopy(partialTranslation, translated = true, provisional = true)
                else -> LanguagePanelCopy("")
            }
        }
        if (editing) {
            // While editing, the other panel is blanked instead of showing the committed text.
            return if (editorLanguage == panelLanguage) {
                LanguagePanelCopy(editorText, original = true)
            } else {
                LanguagePanelCopy("")
            }
        }
        return when (panelLanguage) {
            committedSourceLanguage -> LanguagePanelCopy(committedOriginal, original = true)
            committedTargetLanguage -> LanguagePanelCopy(committedTranslation, translated = true)
            // A panel matching neither committed language shows the editor text when the editor is
            // set to that language.
            editorLanguage -> LanguagePanelCopy(editorText, original = true)
            else -> LanguagePanelCopy("")
        }
    }
}
