/*
 * Serves FreeMarker and raw content lookups from notification templates stored in the database.
 * Each method runs its work in a transaction on the transient store, with the query cancelling
 * policy when a provider exists. findCustomNotificationTemplate is the single overridable query.
 * Both findTemplateSource and loadContent call it and treat a removed template as absent, so an
 * override changes both paths. FreeMarker later passes the object from findTemplateSource back
 * into getLastModified and getReader.
 */
package jetbrains.youtrack.notifications.controller.loaders

import freemarker.cache.TemplateLoader
import java.io.Reader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.notifications.persistence.XdCustomNotificationTemplate
import jetbrains.youtrack.notifications.persistence.XdNotificationTemplate
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Service

@LocalScoped
@Service("userDefinedTemplateLoader")
open class UserDefinedTemplateLoader : TemplateLoader, ContentLoader {

    override fun findTemplateSource(id: String): Any? {
        return DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            val custom = findCustomNotificationTemplate(id)
            if (custom != null && !custom.isRemoved) {
                custom
            } else {
                null
            }
        }
    }

    open fun findCustomNotificationTemplate(id: String): XdNotificationTemplate? {
        return XdCustomNotificationTemplate.all().filter { it.freemarkerId.eq(id) }.firstOrNull()
    }

    override fun getLastModified(template: Any?) = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        // A null source throws, and a source that is not an XdNotificationTemplate fails the cast.
        val t = template ?: throw RuntimeException("Template is undefined")
        (t as XdNotificationTemplate).lastModified
    }

    override fun getReader(template: Any?, charset: String): Reader = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        val t = template ?: throw RuntimeException("Template is undefined")
        (t as XdNotificationTemplate).content.orEmpty().reader()
    }

    /**
     * Nothing to release, since the reader wraps an in-memory string.
     */
    override fun closeTemplateSource(templateSource: Any) {}

    /**
     * The encoding is not used, because the content is already stored as a string.
     */
    override fun loadContent(id: String, encoding: String): String? {
        return DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            val template = this.findCustomNotificationTemplate(id)
            if (template != null && !template.isRemoved) {
                template.content
            } else {
                null
            }
        }
    }
}
