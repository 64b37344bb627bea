/*
 * Keeps notificationConfigurationProvider's set of projects in step with the stored project
 * notification templates. Adding a template registers its project synchronously. Removal is
 * handled asynchronously. If the owning project is removed, the listener only logs a note.
 * Otherwise it logs the discarded content and drops the project from the provider once no template
 * for it remains.
 */
package jetbrains.youtrack.notifications.controller

import jetbrains.youtrack.core.persistent.IssueFolderImpl
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.persistence.XdProjectNotificationTemplate
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import org.springframework.stereotype.Service

@Service
class ProjectNotificationTemplateListener : GlobalXdListener<XdProjectNotificationTemplate>() {
    override fun addedSync(added: XdProjectNotificationTemplate) {
        notificationConfigurationProvider.addProject(added.project)
    }

    override fun removedAsync(removed: XdProjectNotificationTemplate) {
        val project = removed.project
        // For a removed project, neither the per-template log nor removeProject runs here.
        if (project.isRemoved) {
            UserDefinedTemplateManager.TEMPLATE_LOG.info("Project " + project.name + " is being deleted, hence all custom templates for it will be deleted")
        } else {
            log(removed.freemarkerId, removed.content, project)
            // The project is dropped only when the query finds no template left for it. A project
            // with several custom templates therefore keeps its configuration until the last one
            // goes.
            if (XdProjectNotificationTemplate.all().filter { it.project eq project }.isEmpty) {
                notificationConfigurationProvider.removeProject(project)
            }
        }
    }

    private fun log(id: String, content: String?, project: XdProject?) {
        UserDefinedTemplateManager.TEMPLATE_LOG.info("--------------------Reset to default-------------------------------")
        // A null project is printed with IssueFolderImpl's null name.
        UserDefinedTemplateManager.TEMPLATE_LOG.info("Notification template " + id + ", deleted user defined content for project " + (project?.name ?: IssueFolderImpl.getNullName()))
        UserDefinedTemplateManager.TEMPLATE_LOG.info("-------------------------------------------------------------------")
        // The full discarded content is logged after the separator lines, so the log keeps the
        // text that was reset.
        UserDefinedTemplateManager.TEMPLATE_LOG.info(content)
    }
}
