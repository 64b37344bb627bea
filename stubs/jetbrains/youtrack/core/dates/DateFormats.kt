// Stand-in for the host application: the named date formats.
package jetbrains.youtrack.core.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateFormats {
    private val patterns = mapOf(
        "humanDateTime" to "d MMM yyyy HH:mm"
    )

    /** The formatter of the format [name]. */
    @JvmStatic
    fun getFormatter(name: String): DateTimeFormatter =
        DateTimeFormat.forPattern(patterns[name] ?: throw IllegalArgumentException("Unknown date format $name"))
}
