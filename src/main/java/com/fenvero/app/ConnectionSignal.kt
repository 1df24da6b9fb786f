/*
 * Signal levels, each with a label and a bar count from 0 to 5; NO_SIGNAL and CHECKING both have
 * zero bars.
 */
package com.fenvero.app

enum class ConnectionSignal(val label: String, val bars: Int) {
    EXCELLENT("Отличный сигнал", 5),
    GOOD("Хороший сигнал", 4),
    MEDIUM("Средний сигнал", 3),
    POOR("Плохой сигнал", 1),
    NO_SIGNAL("Нет сигнала", 0),
    CHECKING("Проверяем связь", 0),
}
