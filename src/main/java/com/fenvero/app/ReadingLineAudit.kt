/*
 * Plain value record of one whole-line check, stored per key in ReadingLineAudits.latest.
 */
package com.fenvero.app

data class ReadingLineAudit(
    val textLength: Int,
    val offset: Int,
    val height: Int,
    val visibleLines: Int,
    val wholeLines: Boolean,
    val layoutHeight: Int,
    val maximum: Int,
    val lines: List<String>,
    val available: Int,
    val measuredHeight: Int,
)
