/*
 * Lists the connection states, each paired with the label text for the user;
 * ConnectionHealth.signal maps each one to a signal level.
 */
package com.fenvero.app

enum class ConnectionQuality(val label: String) {
    CHECKING("Проверяем…"),
    GATEWAY_OK("Связь устанавливается"),
    GOOD("Связь хорошая"),
    SLOW("Связь медленная"),
    NO_INTERNET("Нет интернета"),
    GATEWAY_ERROR("Нет связи"),
    SERVICE_ERROR("Сервис недоступен"),
    UNCONFIGURED("Подключить"),
    OFFLINE("Офлайн"),
}
