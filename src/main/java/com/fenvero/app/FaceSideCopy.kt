/*
 * Text for one face side, flagged when it is a translation.
 */
package com.fenvero.app

data class FaceSideCopy(val text: String, val isTranslation: Boolean)
