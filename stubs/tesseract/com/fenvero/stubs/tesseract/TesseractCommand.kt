/*
 * Part of the stand-ins that hand OCR on to Debian's tesseract command: the on-device library's
 * stand-in (TessBaseAPI.kt) and the stub gateway's photo endpoint both read text lines with it.
 */
package com.fenvero.stubs.tesseract

import java.io.File

/**
 * Runs tesseract with TSV output and throws when it exits nonzero, then keys word rows to their
 * line row by block, paragraph and line number; lines without words are dropped, and spaces
 * between Han characters are removed.
 */
object TesseractCommand {
    /** One recognized line of text and its box in pixels. */
    data class Line(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int)

    /** The lines of [image]; [tessdata] null means tesseract's own models. */
    fun lines(image: File, tessdata: File?, language: String, engineMode: Int, pageSegMode: Int): List<Line> {
        val command = mutableListOf("tesseract", image.absolutePath, "stdout")
        if (tessdata != null) command += listOf("--tessdata-dir", tessdata.absolutePath)
        command += listOf("-l", language, "--oem", engineMode.toString(), "--psm", pageSegMode.toString(), "-c", "tessedit_create_tsv=1")
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val tsv = process.inputStream.bufferedReader().readLines()
        check(process.waitFor() == 0) { "tesseract failed" }
        return parse(tsv)
    }

    /**
     * TSV rows of level 4 are lines (their box), rows of level 5 are words (their text), keyed by
     * block, paragraph and line number.
     */
    private fun parse(tsv: List<String>): List<Line> {
        val boxes = linkedMapOf<String, List<Int>>()
        val words = mutableMapOf<String, MutableList<String>>()
        for (row in tsv.drop(1)) {
            val cells = row.split('\t')
            if (cells.size < 12) continue
            val key = "${cells[2]}.${cells[3]}.${cells[4]}"
            when (cells[0]) {
                "4" -> boxes[key] = cells.subList(6, 10).map(String::toInt)
                "5" -> if (cells[11].isNotBlank()) words.getOrPut(key) { mutableListOf() } += cells[11]
            }
        }
        // Chinese comes back one character a word, with nothing between the characters.
        return boxes.mapNotNull { (key, box) ->
            val text = words[key]?.joinToString(" ")?.replace(Regex("(?<=\\p{IsHan}) (?=\\p{IsHan})"), "")
            text?.let { Line(it, box[0], box[1], box[0] + box[2], box[1] + box[3]) }
        }
    }
}
