/*
 * Holds notification data for digests. On construction it stores an optional context issue, fills
 * the application info map with name, version, build and base URL, and, when an issue is present,
 * adds a wiki directive model bound to that issue. Both loaders run in the constructor after
 * super(), so the data is filled before any caller receives the object.
 */
package jetbrains.youtrack.notifications.main

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.notifications.model.WikiDirectiveModel

open class DigestNotificationData : NotificationDataImpl {
    private val issue: Entity?

    override val ctxIssue: Entity? get() = issue


    @JvmOverloads
    constructor(issue: Entity? = null) : super() {
        this.issue = issue
        loadApplicationInfo()
        loadWikiDirectiveWithIssueContext(this.issue)
    }

    private val wikiModelNotificationProperty: WikiModelNotificationProperty
        get() = ServiceLocator.getBean("wikiModelNotificationProperty") as WikiModelNotificationProperty

    private fun loadWikiDirectiveWithIssueContext(issue: Entity?) {
        // A null issue leaves the wiki model entry absent rather than storing a model without
        // context.
        if (!EntityOperations.equals(issue, null)) {
            set(wikiModelNotificationProperty, WikiDirectiveModel(issue))
        }
    }

    private fun loadApplicationInfo() {
        val app = HashMap<String, String>()
        app.put(APPLICATION_NAME_REFERENCE, centralManager.getApplicationName())
        app.put(APPLICATION_VERSION_REFERENCE, centralManager.getAppicationVersion())
        app.put(APPLICATION_BUILD_REFERENCE, centralManager.getAppicationBuild())
        app.put(APPLICATION_BASE_URL_REFERENCE, xdNotificationsConfig.getBaseUrl())

        set(applicationInfoNotificationProperty, app)
    }

    /**
     * Keys of the map stored under applicationInfoNotificationProperty.
     */
    companion object {
        const val APPLICATION_NAME_REFERENCE = "name"
        const val APPLICATION_VERSION_REFERENCE = "version"
        const val APPLICATION_BUILD_REFERENCE = "build"
        const val APPLICATION_BASE_URL_REFERENCE = "url"
    }
}
