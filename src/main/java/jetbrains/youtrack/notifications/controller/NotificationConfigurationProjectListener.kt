/*
 * When a project is deleted, drops its project-specific notification configuration from the shared
 * provider.
 */
package jetbrains.youtrack.notifications.controller

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.listeners.GlobalXdListener

import org.springframework.stereotype.Service

@Service
class NotificationConfigurationProjectListener : GlobalXdListener<XdProject>() {
    override fun removedSync(removed: XdProject) {
        notificationConfigurationProvider.removeProject(removed)
    }
}
