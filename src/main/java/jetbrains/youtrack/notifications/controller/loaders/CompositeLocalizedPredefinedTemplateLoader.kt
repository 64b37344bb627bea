/*
 * Loader for predefined templates that chooses a per-locale loader from the current user's profile
 * locale on every call. It creates and caches one loader per locale in a map that lives as long as
 * this bean. Each TemplateLoader and ContentLoader call is delegated to the chosen loader. Calls
 * for one template therefore resolve by whatever locale is current at each call.
 */
package jetbrains.youtrack.notifications.controller.loaders

import freemarker.cache.TemplateLoader
import java.io.Reader
import java.util.Locale
import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.webr.LocalScoped
import org.springframework.stereotype.Service

@Service("compositeLocalizedPredefinedTemplateLoader")
@LocalScoped
class CompositeLocalizedPredefinedTemplateLoader : TemplateLoader, ContentLoader {
    private val loaders = hashMapOf<Locale, LocalizedPredefinedTemplateLoader>()

    /**
     * The first request for a locale creates its loader and stores it, and later requests for that
     * locale return the stored instance.
     */
    private fun getLoader(): LocalizedPredefinedTemplateLoader {
        val locale = currentUser.generalProfile.locale
        val loaderRef = loaders[locale]
        if (loaderRef == null) {
            LocalizedPredefinedTemplateLoader(locale).let {
                loaders[locale] = it
                return it
            }
        } else return loaderRef
    }

    override fun findTemplateSource(id: String) = getLoader().findTemplateSource(id)

    override fun getLastModified(resource: Any): Long = getLoader().getLastModified(resource)

    override fun getReader(resource: Any, charset: String): Reader = getLoader().getReader(resource, charset)

    /**
     * Closing is a no-op, so the per-locale loader's own close is not called.
     */
    override fun closeTemplateSource(`object`: Any) {
        //do nothing
    }

    override fun loadContent(id: String, encoding: String): String? = getLoader().loadContent(id, encoding)

}
