// Stand-in for the host application: its locale helper.
package jetbrains.mps.internationalization.runtime

import java.util.Locale

object LocaleUtil {
    /** The server's default locale: the system property "jetbrains.youtrack.locale" (a language tag), else English. */
    @JvmField
    val DEFAULT_LOCALE: Locale = System.getProperty("jetbrains.youtrack.locale")?.let { Locale.forLanguageTag(it) } ?: Locale.ENGLISH
}
