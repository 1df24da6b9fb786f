/*
 * Part of the stand-in gateway (see StubGateway.kt): its ru ⇄ zh translation engine, a small
 * glossary kept in glossary.tsv beside this file. Phrases are looked up before words, and words it
 * does not know are kept.
 */
package com.fenvero.stubs.gateway

internal object Glossary {
    /** Russian (lower case, words only) to Chinese, in file order. */
    val entries: List<Pair<String, String>> by lazy {
        val stream = checkNotNull(Glossary::class.java.getResourceAsStream("glossary.tsv")) { "glossary.tsv missing" }
        stream.bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.split('\t').let { it[0].trim() to it[1].trim() } }
    }

    private val ruToZh by lazy { entries.associate { words(it.first).joinToString(" ") to it.second } }
    private val zhToRu by lazy { entries.associate { it.second to it.first } }
    private val longestRu by lazy { entries.maxOf { words(it.first).size } }
    private val longestZh by lazy { entries.maxOf { it.second.length } }

    private val RU_MARKS = mapOf('?' to '？', '.' to '。', '!' to '！', ',' to '，', ':' to '：', ';' to '；')
    private val ZH_MARKS = RU_MARKS.entries.associate { it.value to it.key }

    private fun isHan(c: Char) = c in '\u3400'..'\u9fff' || c in '\uf900'..'\ufaff'
    private fun isCyrillic(c: Char) = c in 'А'..'я' || c == 'Ё' || c == 'ё'

    /** The app's own rule: "zh" or "ru" when one script clearly leads, else null. */
    fun detect(text: String): String? {
        val han = text.count(::isHan)
        val cyrillic = text.count(::isCyrillic)
        return when {
            han > 0 && han >= 2 * cyrillic -> "zh"
            cyrillic >= 2 && cyrillic >= 2 * han -> "ru"
            else -> null
        }
    }

    private fun words(text: String) = Regex("[\\p{L}-]+").findAll(text.lowercase()).map { it.value }.toList()

    fun translate(text: String, from: String): String = if (from == "ru") toChinese(text) else toRussian(text)

    private fun toChinese(text: String): String {
        val tokens = Regex("[\\p{L}\\p{N}-]+|[^\\p{L}\\p{N}\\s]").findAll(text).map { it.value }.toList()
        val out = StringBuilder()
        var index = 0
        var keptWord = false
        while (index < tokens.size) {
            val token = tokens[index]
            if (!token[0].isLetterOrDigit()) {
                out.append(RU_MARKS[token[0]] ?: token)
                keptWord = false
                index++
                continue
            }
            // The longest run of words that the glossary knows, up to its longest phrase.
            val run = (minOf(longestRu, tokens.size - index) downTo 1).firstNotNullOfOrNull { length ->
                val slice = tokens.subList(index, index + length)
                if (slice.any { !it[0].isLetterOrDigit() }) null
                else ruToZh[slice.joinToString(" ") { it.lowercase() }]?.let { it to length }
            }
            if (run != null) {
                out.append(run.first)
                keptWord = false
                index += run.second
            } else {
                if (keptWord) out.append(' ')
                out.append(token)
                keptWord = true
                index++
            }
        }
        return out.toString()
    }

    private fun toRussian(text: String): String {
        val parts = mutableListOf<String>()
        var index = 0
        while (index < text.length) {
            val c = text[index]
            if (c.isWhitespace()) { index++; continue }
            val match = (minOf(longestZh, text.length - index) downTo 1)
                .firstNotNullOfOrNull { length -> zhToRu[text.substring(index, index + length)]?.let { it to length } }
            when {
                match != null -> { parts += match.first; index += match.second }
                ZH_MARKS.containsKey(c) -> { parts += ZH_MARKS.getValue(c).toString(); index++ }
                else -> {
                    // An unknown run (Han characters or Latin letters) is kept as it is.
                    val end = (index + 1 until text.length).firstOrNull { i ->
                        val next = text[i]
                        next.isWhitespace() || ZH_MARKS.containsKey(next) ||
                            (1..minOf(longestZh, text.length - i)).any { zhToRu.containsKey(text.substring(i, i + it)) }
                    } ?: text.length
                    parts += text.substring(index, end)
                    index = end
                }
            }
        }
        val joined = parts.fold(StringBuilder()) { out, part ->
            if (out.isNotEmpty() && !(part.length == 1 && ZH_MARKS.containsValue(part[0]))) out.append(' ')
            out.append(part)
        }.toString()
        return joined.replaceFirstChar { it.uppercase() }
    }
}
