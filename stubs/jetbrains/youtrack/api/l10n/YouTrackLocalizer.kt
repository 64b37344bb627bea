// Stand-in for the host application: its localizer, serving message keys from properties files.
package jetbrains.youtrack.api.l10n

import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.stereotype.Component
import java.io.InputStreamReader
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

interface YouTrackLocalizer {
    /** The locale of the current user (the server locale when none is set for this thread). */
    val locale: Locale

    /** The message in the current user's locale; the key itself when no message is defined. */
    fun localizedMsg(key: String, vararg args: Any?): String

    /** The message in the server's locale. */
    fun localizedMsgInServerLocale(key: String, vararg args: Any?): String

    /** The message in the default (server) locale. */
    fun getDefaultMsg(key: String, vararg args: Any?): String
}

/**
 * Messages come from every classpath resource "localization/messages.properties" (the server locale) and
 * "localization/messages_<language>.properties" (other locales, falling back to the first). A missing key
 * yields the key. Placeholders `{0}`, `{1}`, ... take the arguments by index; named ones such as
 * `{template_id}` take them in order of appearance.
 */
@Component("localizer")
class DefaultYouTrackLocalizer : YouTrackLocalizer {
    private val bundles = ConcurrentHashMap<String, Properties>()

    override val locale: Locale
        get() = currentLocale.get() ?: LocaleUtil.DEFAULT_LOCALE

    override fun localizedMsg(key: String, vararg args: Any?): String = message(locale, key, args)

    override fun localizedMsgInServerLocale(key: String, vararg args: Any?): String = message(LocaleUtil.DEFAULT_LOCALE, key, args)

    override fun getDefaultMsg(key: String, vararg args: Any?): String = message(LocaleUtil.DEFAULT_LOCALE, key, args)

    private fun message(locale: Locale, key: String, args: Array<out Any?>): String {
        val text = bundle(locale.language).getProperty(key) ?: bundle("").getProperty(key) ?: key
        return format(text, args)
    }

    private fun bundle(language: String): Properties = bundles.getOrPut(language) {
        val name = if (language.isEmpty() || language == LocaleUtil.DEFAULT_LOCALE.language) "localization/messages.properties"
        else "localization/messages_$language.properties"
        Properties().also { props ->
            val loader = DefaultYouTrackLocalizer::class.java.classLoader
            for (url in loader.getResources(name).toList()) {
                url.openStream().use { props.load(InputStreamReader(it, Charsets.UTF_8)) }
            }
        }
    }

    companion object {
        private val currentLocale = ThreadLocal<Locale?>()
        private val PLACEHOLDER = Regex("\\{([^{}]+)}")

        /** Runs [block] with [locale] as the current user's locale on this thread. */
        fun <T> withLocale(locale: Locale?, block: () -> T): T {
            val old = currentLocale.get()
            currentLocale.set(locale)
            try {
                return block()
            } finally {
                currentLocale.set(old)
            }
        }

        fun format(text: String, args: Array<out Any?>): String {
            if (args.isEmpty()) return text
            var next = 0
            return PLACEHOLDER.replace(text) { m ->
                val name = m.groupValues[1]
                val index = name.toIntOrNull() ?: next++
                if (index in args.indices) args[index].toString() else m.value
            }
        }
    }
}

private val fallbackLocalizer = DefaultYouTrackLocalizer()

/** The host's localizer bean ("localizer"). */
@get:JvmName("localizerBean")
val localizer: YouTrackLocalizer
    get() = (ServiceLocator.getOptionalBean("localizer") as YouTrackLocalizer?) ?: fallbackLocalizer

fun getLocalizer(): YouTrackLocalizer = localizer
