/*
 * Narrows the user-defined template lookup to one project. A template stored for this project with
 * the matching id wins. A missing or removed one falls back to the global custom template search
 * in the parent class.
 */
package jetbrains.youtrack.notifications.controller.loaders

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.persistence.XdNotificationTemplate
import jetbrains.youtrack.notifications.persistence.XdProjectNotificationTemplate
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

open class UserDefinedProjectTemplateLoader(private val project: XdProject) : UserDefinedTemplateLoader() {
    override fun findCustomNotificationTemplate(id: String): XdNotificationTemplate? {
        val template = XdProjectNotificationTemplate.all().filter { it.project.eq(project) and it.freemarkerId.eq(id) }.firstOrNull()
        return if (template == null || template.isRemoved) {
            super.findCustomNotificationTemplate(id)
        } else {
            template
        }
    }
}
