/*
 * Builds, once per instance, a map from template file name to resource for a single locale, then
 * answers FreeMarker lookups and raw content reads from that map. Construction first looks for
 * .ftl files in a locale folder under the directory named by a system property. Only if that finds
 * none does it use classpath resources matched by a per-locale pattern. Locale tags have hyphens
 * turned into underscores, so en-US becomes en_US. An IOException while building is logged and
 * leaves the map empty, so every lookup returns null.
 */
package jetbrains.youtrack.notifications.controller.loaders

import freemarker.cache.TemplateLoader
import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.webr.LocalScoped
import mu.KLogging
import org.apache.commons.io.IOUtils
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.stereotype.Service

@LocalScoped
@Service("defaultLocaleTemplateLoader")
open class LocalizedPredefinedTemplateLoader(val locale: Locale = LocaleUtil.DEFAULT_LOCALE) : TemplateLoader, ContentLoader {

    companion object : KLogging() {
        private val TEMPLATES_PATTERN = "translations/%s/notification_templates/*.ftl"
        /**
         * The first %s is the custom translations root and the second is the locale tag.
         */
        private val TEMPLATES_DIR_PATTERN = "%s/%s/notification_templates"
        /**
         * matches() needs the whole name to fit, so "a.ftl.bak" is skipped.
         */
        private val FILE_NAME_PATTERN = ".*\\.ftl"
    }

    private val resourcesMap = HashMap<String, Resource>()

    init {
        try {
            val customTranslationsLocation = System.getProperty("jetbrains.mps.webr.i18n.custom-translations")
            var resources: Iterable<Resource>? = null

            // Templates from the custom translations directory take precedence over the bundled ones
            if (!customTranslationsLocation.isNullOrEmpty()) {
                val pattern = Pattern.compile(FILE_NAME_PATTERN)
                val templatesDir = File(TEMPLATES_DIR_PATTERN.format(customTranslationsLocation, locale.toLanguageTag().replace("-", "_")))
                // listFiles gives null when the directory is missing or unreadable.
                val templatesFiles = templatesDir.listFiles(FilenameFilter { _, name -> pattern.matcher(name).matches() })

                // An existing but empty directory also falls back to the bundled templates.
                if (templatesFiles != null && templatesFiles.isNotEmpty()) {
                    resources = templatesFiles.map {
                        FileSystemResource(it)
                    }
                }
            }

            if (resources == null) {
                val resourcesPattern = TEMPLATES_PATTERN.format(locale.toLanguageTag().replace("-", "_"))
                resources = ServiceLocator.getResources(resourcesPattern).asIterable()
            }

            fillResourcesMap(resources)
        } catch (ioe: IOException) {
            logger.error("Could not get resources for $locale locale", ioe)
        }
    }

    private fun fillResourcesMap(resources: Iterable<Resource>) {
        // Keys are bare file names, so a lookup id must be just the name, and of two resources
        // with the same name the later one wins.
        resourcesMap.putAll(resources.associateBy { it.filename })
    }

    override fun findTemplateSource(id: String): Any? {
        return resourcesMap[id]
    }

    override fun getLastModified(resource: Any): Long {
        // Gives -1 for a source that is not a Resource or whose timestamp cannot be read.
        return try {
            (resource as? Resource)?.lastModified() ?: -1L
        } catch (ioe: IOException) {
            -1L
        }
    }

    override fun getReader(resource: Any, charset: String): Reader {
        return InputStreamReader((resource as Resource).inputStream, charset)
    }

    override fun closeTemplateSource(templateSource: Any) {
    }

    @Throws(IOException::class)
    override fun loadContent(id: String, encoding: String): String? {
        val resource = resourcesMap[id]
        // An unknown id gives null instead of throwing, and use closes the stream even if reading
        // fails.
        return if (resource == null) null else resource.inputStream.use { IOUtils.toString(it, encoding) }
    }
}
