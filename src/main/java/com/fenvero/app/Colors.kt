package com.fenvero.app

import androidx.compose.ui.graphics.Color

/** Light warm page, dark ink text, a teal accent; green and red tell good from failing states. */
val Paper = Color(0xFFF6F4EF)
val Ink = Color(0xFF1D2B2B)
val SoftInk = Color(0xFF5E6B6B)
val White = Color(0xFFFFFFFF)
val Line = Color(0xFFD3D9D6)
val Positive = Color(0xFF2E7D4F)
val ErrorInk = Color(0xFFB3261E)
val DeepSea = Color(0xFF0F4C5C)
