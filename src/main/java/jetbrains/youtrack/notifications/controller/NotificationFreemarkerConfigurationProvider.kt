/*
 * Holds the Freemarker configuration used for each project, falling back to the shared default
 * configuration. Projects are registered with addProject and dropped with removeProject, which is
 * called by the project deletion listener.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.template.Configuration

import java.util.concurrent.ConcurrentHashMap

import javax.annotation.Resource

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject

import org.springframework.stereotype.Service

@LocalScoped
@Service(value = "notificationConfigurationProvider")
class NotificationFreemarkerConfigurationProvider {

    /**
     * Concurrent map, so lookups and registrations from different threads need no extra locking.
     */
    private val projectConfigurations = ConcurrentHashMap<XdProject, Configuration>()

    @Resource(name = "defaultNotificationTemplateConfiguration")
    lateinit var defaultConfiguration: FreemarkerConfiguration

    /**
     * A null project or one never registered both get defaultConfiguration.
     */
    fun getConfiguration(project: XdProject?): Configuration = if (project == null) {
        defaultConfiguration
    } else {
        projectConfigurations[project] ?: defaultConfiguration
    }

    fun hasConfiguration(project: XdProject) = projectConfigurations[project] != null

    fun addProject(project: XdProject) {
        // Registering a project again replaces its earlier configuration.
        projectConfigurations.put(project, ProjectBasedNotificationFreemarkerConfiguration(project))
    }

    fun removeProject(project: XdProject) {
        projectConfigurations.remove(project)
    }
}
