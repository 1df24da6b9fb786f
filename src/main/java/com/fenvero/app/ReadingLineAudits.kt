package com.fenvero.app

import java.util.concurrent.ConcurrentHashMap

// Последняя проверка целых строк по каждому ключу.
object ReadingLineAudits {
    /**
     * Each key holds only its most recent audit, readable from any thread.
     */
    val latest = ConcurrentHashMap<String, ReadingLineAudit>()
}
