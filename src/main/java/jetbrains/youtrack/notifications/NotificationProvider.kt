package jetbrains.youtrack.notifications

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import org.springframework.stereotype.Component

/**
 * From and Reply-To of notification emails: a project's own address when it has one, otherwise the
 * global one of the notification settings. A blank value counts as unset.
 */
@Component("notificationProvider")
class NotificationProvider {
    fun getFromEmailFor(project: XdProject?): String =
        project?.fromEmail.orNullIfBlank() ?: xdNotificationsConfig.fromEmail

    /**
     * The display name goes with the address: a project with its own From address uses its own
     * name for it (none when unset), other mails use the global one.
     */
    fun getFromPersonalFor(project: XdProject?): String? =
        if (project?.fromEmail.orNullIfBlank() != null) {
            project?.fromPersonal.orNullIfBlank()
        } else {
            xdNotificationsConfig.fromPersonal.orNullIfBlank()
        }

    /**
     * Null when neither the project nor the global settings name one; replies then go to From.
     */
    fun getReplyToEmail(project: XdProject?): String? =
        project?.replyToEmail.orNullIfBlank() ?: xdNotificationsConfig.replyToEmail.orNullIfBlank()

    private fun String?.orNullIfBlank(): String? = if (isNullOrBlank()) null else this
}

/**
 * Looked up by name on every access.
 */
val notificationProvider: NotificationProvider
    get() = ServiceLocator.getBean("notificationProvider") as NotificationProvider
