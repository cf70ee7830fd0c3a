package com.velnerio.desktop.platform

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets

/**
 * The desktop client's rolling activity log, written as timestamped text files.
 *
 * [scrub] runs over every line before it touches disk, so a careless call site cannot
 * leak a secret, and stack traces are cut to frames from this client's own packages.
 *
 * Files are plain text (`app-YYYY-MM-DD.log`); pruning keeps [KEEP_DAYS] days.
 *
 * [dir] null disables file writing; [echo] mirrors every line to stdout. The file write
 * is synchronised so concurrent callers never interleave a line.
 */
class DesktopLog(
    private val dir: File?,
    private val now: () -> LocalDateTime = { LocalDateTime.now(ZoneId.systemDefault()) },
    private val echo: Boolean = false,
) {
    private val lock = Any()

    fun info(
        tag: String,
        message: String,
    ) = write("INFO", tag, message)

    fun warn(
        tag: String,
        message: String,
    ) = write("WARN", tag, message)

    fun error(
        tag: String,
        message: String,
        error: Throwable? = null,
    ) {
        val trace =
            error?.let {
                val frames =
                    it.stackTrace
                        .filter { f -> f.className.startsWith("com.velnerio") }
                        .take(6)
                        .joinToString(" < ") { f -> "${f.className.substringAfterLast('.')}.${f.methodName}:${f.lineNumber}" }
                " | ${it.javaClass.name}: ${it.message ?: ""} | $frames"
            }.orEmpty()
        write("ERROR", tag, message + trace)
    }

    private fun write(
        level: String,
        tag: String,
        message: String,
    ) {
        // The stamp is taken once, so the line's time and the file it lands in always agree across
        // midnight.
        val stamp = now()
        val line = "${stamp.format(TIME)} $level [$tag] ${scrub(message)}"
        if (echo) println(line)
        val target = dir ?: return
        try {
            synchronized(lock) {
                target.mkdirs()
                File(target, "app-${stamp.toLocalDate()}.log").appendText(line + System.lineSeparator(), Charsets.UTF_8)
            }
        } catch (_: Exception) {
            // A broken log must never propagate into the caller.
        }
    }

    /** Drop files older than [KEEP_DAYS]. */
    fun prune(today: LocalDate = now().toLocalDate()) {
        val target = dir ?: return
        // With KEEP_DAYS 14 and today the 15th, oldest is the 2nd, so the 2nd through 15th
        // survive: fourteen days including today.
        val oldest = today.minusDays(KEEP_DAYS - 1)
        target.listFiles()?.forEach { file ->
            val day = FILE_NAME.matchEntire(file.name)?.groupValues?.get(1)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            if (day != null && day.isBefore(oldest)) file.delete()
        }
    }

    companion object {
        const val KEEP_DAYS = 14L
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
        private val FILE_NAME = Regex("app-(\\d{4}-\\d{2}-\\d{2})\\.log")

        // Catch-all for free text: anything that looks like a secret gets the VALUE cut.
        private val SECRET_PAIR =
            Regex(
                """(?i)\b(password|passwd|pw|token|access\w*|refresh\w*|secret|code|otp|authorization|bearer|phone|devcode|cookie)\b(\s*[:=]\s*)("[^"]*"|\S+)""",
            )
        private val BEARER = Regex("(?i)\\bbearer\\s+\\S+")
        private val JWT = Regex("\\beyJ[\\w-]+\\.[\\w-]+\\.[\\w-]+")
        /**
         * Any run of 24 or more key-like characters is masked, even when it carries no secret
         * keyword, so long hashes and ids are also replaced.
         */
        private val LONG_WORD = Regex("[A-Za-z0-9_\\-+/=]{24,}")
        /**
         * This needs at least six characters from digit to digit, so "12345" stays but "555-1234"
         * and "123456" become "***".
         */
        private val DIGITS = Regex("\\d[\\d\\- ]{4,}\\d")

        fun scrub(text: String): String {
            var out = text
            // Only the value is cut: "token=abc" becomes "token=***", keeping the key and
            // separator. A quoted value is cut whole, spaces included.
            out = SECRET_PAIR.replace(out) { "${it.groupValues[1]}${it.groupValues[2]}***" }
            out = BEARER.replace(out, "Bearer ***")
            out = JWT.replace(out, "***")
            out = LONG_WORD.replace(out, "***")
            // DIGITS runs last, after the word rules, and newlines are flattened to spaces so one
            // call always writes exactly one line and a message cannot forge a fake entry.
            return DIGITS.replace(out, "***").replace('\n', ' ').replace('\r', ' ')
        }
    }
}
