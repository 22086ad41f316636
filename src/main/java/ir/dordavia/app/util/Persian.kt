package ir.dordavia.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persian presentation helpers — date/number formatting and pluralisation.
 */
object Persian {
    private val fa = Locale("fa", "IR")

    /** "yyyy/MM/dd" with Persian digits. */
    fun date(iso: String): String = parse(iso)
        ?.let { digits(shortDateFormat.format(it)) }
        ?: "—"

    /** "d MMM yyyy — HH:mm" with Persian digits. */
    fun dateTime(iso: String): String = parse(iso)
        ?.let { digits(dateTimeFormat.format(it)) }
        ?: "—"

    /** Relative phrase: "همین حالا", "۵ دقیقه پیش", "دیروز", or a "d MMM yyyy" date. */
    fun relative(iso: String): String {
        val d = parse(iso) ?: return "—"
        val now = System.currentTimeMillis()
        // Future timestamps clamp to zero and read as just now; integer division gives whole
        // minutes, so 125 minutes reads as 2 hours.
        val minutes = (now - d.time).coerceAtLeast(0) / 60_000
        val hours = minutes / 60
        val days = hours / 24
        return when {
            minutes < 1 -> "همین حالا"
            minutes < 60 -> "${minutes.toString().digits()} دقیقه پیش"
            hours < 24 -> "${hours.toString().digits()} ساعت پیش"
            // Any age from 24 to 47 hours counts as one day.
            days == 1L -> "دیروز"
            days < 30 -> "${days.toString().digits()} روز پیش"
            else -> digits(relativeFormat.format(d))
        }
    }

    /** Bytes → "۱.۲ مگابایت", "۸۵۰ کیلوبایت", "۱ گیگابایت". */
    fun bytes(size: Long): String {
        if (size <= 0) return "۰ بایت"
        // Units are 1024-based: 1,572,864 bytes gives 1.5 megabytes.
        val kb = size / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        return when {
            gb >= 1 -> "${gb.trim()} گیگابایت"
            mb >= 1 -> "${mb.trim()} مگابایت"
            kb >= 1 -> "${kb.trim()} کیلوبایت"
            else -> "${size.toString().digits()} بایت"
        }
    }

    /** Convert Latin and Arabic-Indic digits to Persian digits. */
    fun digits(input: String): String =
        buildString(input.length) {
            input.forEach { ch ->
                append(DIGIT_PAIRS.firstOrNull { it.first == ch }?.second ?: ch)
            }
        }

    /** Convert a number to a Persian-numbered string. */
    fun number(value: Int): String = value.toString().digits()

    /** Number followed by the noun form chosen for it; zero reads "هیچ". */
    fun count(value: Int, one: String, few: String, many: String): String {
        val word = when {
            value == 0 -> "هیچ"
            value == 1 -> one
            // Two through ten take the few form, eleven and up the many form.
            value <= 10 -> few
            else -> many
        }
        return "${value.toString().digits()} $word"
    }

    @JvmName("digitsOf") private fun String.digits(): String = digits(this)

    private val dateFormat = SimpleDateFormat("d MMMM yyyy", fa)
    private val dateTimeFormat = SimpleDateFormat("d MMM yyyy — HH:mm", fa)
    private val shortDateFormat = SimpleDateFormat("yyyy/MM/dd", fa)
    private val relativeFormat = SimpleDateFormat("d MMM yyyy", fa)

    private val DIGIT_PAIRS: List<Pair<Char, Char>> = listOf(
        '0' to '۰', '1' to '۱', '2' to '۲', '3' to '۳', '4' to '۴',
        '5' to '۵', '6' to '۶', '7' to '۷', '8' to '۸', '9' to '۹',
        '٤' to '۴', '٥' to '۵', '٦' to '۶',
    )

    private val PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd",
    )

    fun parse(iso: String): Date? {
        if (iso.isBlank()) return null
        // Be tolerant of microsecond precision and offsets.
        val normalised = iso.replace(" ", "T")
        // Drop a '+' offset suffix, and fraction digits past milliseconds, since 'S' reads the
        // whole fraction as a count of milliseconds.
        val stripped = normalised.substringBefore('+').replace(Regex("""(\.\d{3})\d+"""), "$1")
        for (p in PATTERNS) {
            try {
                // The first pattern that parses wins, and parse ignores trailing text, so longer
                // patterns must come first or time fields would be dropped. Locale.US keeps
                // parsing independent of the device locale.
                return SimpleDateFormat(p, Locale.US).parse(stripped)
            } catch (_: Throwable) {
                // try next
            }
        }
        return null
    }

    /**
     * From 10 up the fraction is truncated, so 15.7 shows as 15; below 10 one decimal is kept.
     * Digits are converted afterwards, whatever the locale formats.
     */
    private fun Double.trim(): String =
        if (this >= 10) this.toInt().toString().digits()
        else String.format(fa, "%.1f", this).digits()
}
