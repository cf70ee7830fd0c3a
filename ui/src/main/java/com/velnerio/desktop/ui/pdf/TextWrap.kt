package com.velnerio.desktop.ui.pdf

/**
 * Plain word-wrap. Words are never broken except a single token wider
 * than a whole line, which is split by characters.
 */
object TextWrap {

    /** Greedy wrap into at most [maxLines] lines ([text] coerced/safe via [style]). */
    fun lines(text: String, style: TextStyle, width: Float, maxLines: Int = Int.MAX_VALUE): List<String> {
        val safe = style.safe(text)
        val out = mutableListOf<String>()
        for (paragraph in safe.split('\n')) {
            if (paragraph.isEmpty()) {
                out += ""
                continue
            }
            var line = ""
            // Each token carries its surrounding whitespace, so joining tokens keeps the original
            // spacing; a blank paragraph becomes one whitespace token.
            val tokens = Regex("\\s*\\S+\\s*").findAll(paragraph).map { it.value }.toList().ifEmpty { listOf(paragraph) }
            for (token in tokens) {
                val candidate = line + token
                // Trailing whitespace is ignored when fitting, so a line may end past the width
                // with spaces.
                if (style.width(candidate.trimEnd()) <= width) {
                    line = candidate
                } else {
                    if (line.isNotEmpty()) {
                        out += line.trimEnd()
                        line = ""
                    }
                    // A single token wider than the line: break it by chars.
                    var rest = token.trimStart()
                    // Stops at one character, so a glyph wider than the line is still emitted
                    // alone.
                    while (style.width(rest.trimEnd()) > width && rest.length > 1) {
                        var cut = 1
                        // Takes at least one character per cut, so the loop always makes progress.
                        while (cut < rest.length && style.width(rest.substring(0, cut + 1)) <= width) cut++
                        out += rest.substring(0, cut)
                        rest = rest.substring(cut)
                    }
                    line = rest
                }
            }
            out += line.trimEnd()
        }
        if (out.size <= maxLines) return out
        val kept = out.take(maxLines).toMutableList()
        // The ellipsis is appended before shrinking, so a truncated last line always ends with it.
        kept[kept.lastIndex] = ellipsize(kept.last() + "…", style, width)
        return kept
    }

    /** Shrink-with-ellipsis for single-line text. */
    fun ellipsize(text: String, style: TextStyle, width: Float): String {
        val safe = style.safe(text)
        if (style.width(safe) <= width) return safe
        var end = safe.length
        // Cuts by UTF-16 unit, which can split a surrogate pair; an empty result is just the
        // ellipsis.
        while (end > 0 && style.width(safe.substring(0, end) + "…") > width) end--
        return safe.substring(0, end) + "…"
    }
}
