/*
 * Keeps user-edited notification templates, either global or tied to a project, as persistent
 * entities layered over the contents that the configuration's template loader supplies. Content is
 * read through the project's configuration and a CascadeTemplateLoader. Saving compares the new
 * text with the current content and creates or updates an entity only when it differs. Lookups,
 * saves and deletes each run inside a transient-store transaction, nesting when one calls another.
 * Resetting writes each discarded content to the "templates" logger before deleting it.
 */
package jetbrains.youtrack.notifications.controller

import java.io.IOException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.Localization
import jetbrains.youtrack.notifications.controller.loaders.CascadeTemplateLoader
import jetbrains.youtrack.notifications.persistence.XdCustomNotificationTemplate
import jetbrains.youtrack.notifications.persistence.XdNotificationTemplate
import jetbrains.youtrack.notifications.persistence.XdProjectNotificationTemplate
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import mu.KLogging
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@LocalScoped
@Service("userTemplateManager")
class UserDefinedTemplateManager {
    companion object : KLogging() {
        private val DESCRIPTION_ATTRIBUTE_NAME = "description"
        private val EMPTY_STRING = ""
        val TEMPLATE_LOG = LoggerFactory.getLogger("templates")
    }



    /**
     * Deletes each non-removed global custom template whose id is not in locked and returns the
     * deleted ids. For example, ids a, b and c with locked {b} delete a and c and return [a, c].
     * toList forces the lazy sequence while the transaction is open; without it, the deleting map
     * would never run.
     */
    fun resetAllTemplatesToDefault(locked: Set<String>): Iterable<String> = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        XdCustomNotificationTemplate.all().asSequence().filter { !it.isRemoved && !locked.contains(it.freemarkerId) }.map { template ->
            val value = template.freemarkerId
            // The content is logged before deletion so the user's text can still be found in the
            // log.
            log(value, template.content)
            deleteCustomNotificationTemplate(value, null)
            value
        }.toList()
    }

    internal fun log(name: String, content: String?) {
        TEMPLATE_LOG.info("--------------------Reset to default-------------------------------")
        TEMPLATE_LOG.info(("Notification template " + name) + ", deleted user defined content:")
        TEMPLATE_LOG.info("-------------------------------------------------------------------")
        TEMPLATE_LOG.info(content)
    }

    /**
     * @return true if template content was really modified
     */
    fun saveTemplateContent(p: XdProject?, name: String, newContent: String): Boolean = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        // A load failure counts as no current content, so null never equals the non-null
        // newContent and the save goes ahead.
        val oldContent = try {
            getTemplateContent(name, p)
        } catch (ioe: IOException) {
            logger.error(ioe, { "Could not load $name template content" })
            null
        }
        // Unchanged content returns false without writing anything.
        if (newContent == oldContent) return@transactional false

        DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            // An existing non-removed entity is updated in place. Otherwise a new entity is
            // created, global when p is null and project-bound when it is not.
            val custom = findCustomNotificationTemplate(name, p)
            if (custom == null) {
                if (p == null) {
                    XdCustomNotificationTemplate.new(name, newContent)
                } else {
                    XdProjectNotificationTemplate.new(p, name, newContent)
                }
            } else {
                custom.content = newContent
            }
        }
        return@transactional true
    }

    /**
     * A null project matches on the id alone. Otherwise both the id and the project must match.
     * Removed entities are treated as absent, and firstOrNull picks one if there are several
     * matches.
     */
    fun findCustomNotificationTemplate(name: String, project: XdProject?): XdNotificationTemplate? = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        return@transactional (if (project == null) {
            XdCustomNotificationTemplate.all().filter { it.freemarkerId eq name }.firstOrNull()
        } else {
            XdProjectNotificationTemplate.all().filter { (it.freemarkerId eq name) and (it.project eq project) }.firstOrNull()
        }).let { if (it==null || it.isRemoved) null else it }
    }

    fun deleteCustomNotificationTemplate(name: String, project: XdProject?) {
        DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            val custom = findCustomNotificationTemplate(name, project)
            if (custom != null) {
                custom.delete()
            }
        }
    }

    /**
     * If loading fails, this returns the stored custom content when a matching entity exists, and
     * otherwise a localized stub carrying the exception message.
     */
    fun getTemplateContentOtherwiseCreateStub(name: String, project: XdProject?): String? {
        return try {
            getTemplateContent(name, project)
        } catch (ioe: IOException) {
            logger.error(ioe, { "Create temporary notification template stub because of:" })
            val template = findCustomNotificationTemplate(name, project)
            if (template != null) {
                template.content!!
            } else {
                getTemplateContentStub(ioe.message, name)
            }
        }
    }

    /**
     * Returns an empty string when the description attribute is missing or the configuration
     * cannot load the template.
     */
    fun getTemplateDescription(name: String, p: XdProject?): String {
        try {
            val cfg = notificationConfigurationProvider.getConfiguration(p)
            val description = cfg.getTemplate(name).getCustomAttribute(DESCRIPTION_ATTRIBUTE_NAME) as String?

            return if (description != null) description else EMPTY_STRING
        } catch (ioe: IOException) {
            return EMPTY_STRING
        }

    }

    internal @Throws(IOException::class)
    /**
     * The encoding comes from the configured template. The cast requires the configuration's
     * loader to be a CascadeTemplateLoader, and a null result is turned into an IOException.
     */
    fun getTemplateContent(name: String, p: XdProject?): String {
        val cfg = notificationConfigurationProvider.getConfiguration(p)
        val template = cfg.getTemplate(name)
        val encoding = template.encoding
        val loader = cfg.getTemplateLoader() as CascadeTemplateLoader
        return loader.loadContent(name, encoding) ?: throw IOException("Template $name has no content")
    }

    /**
     * The stub puts the localized message on the first line and the cause on the next. A null
     * cause is appended as the text "null".
     */
    private fun getTemplateContentStub(cause: String?, name: String): String {
        val sb = StringBuilder()
        sb.append(Localization.cannotLoadDefaultNotificationTemplate(name))
        sb.append("\n")
        sb.append(cause)
        return sb.toString()
    }

}
