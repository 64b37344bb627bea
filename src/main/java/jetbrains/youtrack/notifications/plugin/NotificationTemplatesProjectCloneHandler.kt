/*
 * When a project is cloned, copies each notification template of the source project into the
 * target project, keeping the same Freemarker id and content.
 */
package jetbrains.youtrack.notifications.plugin

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.persistence.XdProjectNotificationTemplate
import jetbrains.youtrack.persistent.ProjectCloneHandler
import org.springframework.stereotype.Component

@Component
class NotificationTemplatesProjectCloneHandler : ProjectCloneHandler {

    override val prerequisites: ProjectCloneHandler.Prerequisites = ProjectCloneHandler.Prerequisites.NONE

    override fun clone(source: XdProject, target: XdProject) {
        // One new template is created per source template, and the !! throws if a source template
        // has null content.
        XdProjectNotificationTemplate.getForProject(source).forEach { sourceTemplate ->
            XdProjectNotificationTemplate.new(target, sourceTemplate.freemarkerId, sourceTemplate.content!!)
        }
    }
}
