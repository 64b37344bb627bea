/*
 * Builds Freemarker configurations tied to a project, reusing the default notification
 * configuration's extensions and this module's object wrapper. Both public constructors first run
 * the private one, which applies the shared settings and loads shared data. Each then installs a
 * cascade of loaders that is searched in order. One cascade puts a project's user-defined
 * templates ahead of the defaults. The other puts a single in-memory template in front, for test
 * rendering.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.cache.StringTemplateLoader
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.controller.loaders.CascadeTemplateLoader
import jetbrains.youtrack.notifications.controller.loaders.UserDefinedProjectTemplateLoader

/**
 * Notification configuration that looks templates up in the project's user defined
 * templates first and falls back to the default notification templates.
 */
open class ProjectBasedNotificationFreemarkerConfiguration : FreemarkerConfiguration {

    /**
     * Null only through the test constructor, because the other public constructor requires a
     * project.
     */
    val project: XdProject?

    private constructor(project: XdProject?, displayName: String) :
        super(displayName, notificationConfigurationProvider.defaultConfiguration.extensions) {
        this.project = project
        objectWrapper = freemarkerObjectWrapper
        defaultEncoding = "utf-8"
        // With localized lookup off, the template id is looked up exactly as given, without
        // locale-suffixed variants.
        localizedLookup = false
        // A zero delay makes Freemarker recheck the source's last-modified time on every lookup,
        // so an edited user template is picked up at once.
        templateUpdateDelayMilliseconds = 0
        templateExceptionHandler = NotificationExceptionHandler()
        loadSharedData()
    }

    constructor(project: XdProject) : this(project, "Project notification configuration for project " + project.shortName) {
        templateLoader = CascadeTemplateLoader().apply {
            loaders = listOf(
                UserDefinedProjectTemplateLoader(project),
                notificationTemplateLoader
            )
        }
    }

    /**
     * The in-memory id and content pair is found before any stored template with the same id, so
     * the given content wins. Without a project, the user-defined project layer is left out.
     */
    constructor(project: XdProject?, content: String, id: String) :
        this(project, "Test notifications") {
        templateLoader = CascadeTemplateLoader().apply {
            loaders = if (project == null) {
                listOf(
                    StringTemplateLoader().apply {
                        putTemplate(id, content)
                    },
                    notificationTemplateLoader
                )
            } else {
                listOf(
                    StringTemplateLoader().apply {
                        putTemplate(id, content)
                    },
                    UserDefinedProjectTemplateLoader(project),
                    notificationTemplateLoader
                )
            }
        }
    }
}
