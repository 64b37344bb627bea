// Stand-in for the host application: date and time helpers.
package jetbrains.mps.baseLanguage.dates.runtime

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormatter
import java.util.Locale

object DateTimeOperations {
    /** The instant [millis] in [zone]; null when [millis] is null. */
    @JvmStatic
    fun convert(millis: Long?, zone: DateTimeZone?): DateTime? = millis?.let { DateTime(it, zone ?: DateTimeZone.getDefault()) }

    /** [dateTime] printed by [formatter] in [locale]; "" when [dateTime] is null. */
    @JvmStatic
    fun print(dateTime: DateTime?, formatter: DateTimeFormatter, locale: Locale?): String =
        if (dateTime == null) "" else formatter.withLocale(locale ?: Locale.getDefault()).withZone(dateTime.zone).print(dateTime)
}
