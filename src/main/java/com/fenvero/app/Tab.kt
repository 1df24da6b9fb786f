/*
 * Lists the app's navigation destinations, each pairing a display title with an outlined Material
 * icon.
 */
package com.fenvero.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * History and Billing share the History icon, and Files and Support share Description, so an icon
 * alone does not identify a tab.
 */
enum class Tab(val title: String, val icon: ImageVector) {
    Translate("Перевод", Icons.Outlined.Translate),
    Dictionary("Словарь", Icons.Outlined.MenuBook),
    History("История", Icons.Outlined.History),
    Billing("История списаний", Icons.Outlined.History),
    Camera("Фото", Icons.Outlined.CameraAlt),
    Files("Документы", Icons.Outlined.Description),
    Profile("Профиль", Icons.Outlined.Person),
    Settings("Настройки", Icons.Outlined.Tune),
    Support("Поддержка", Icons.Outlined.Description),
}
