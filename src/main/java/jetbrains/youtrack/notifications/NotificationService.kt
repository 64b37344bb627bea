package jetbrains.youtrack.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssue

/**
 * Instant notifications (workflow email and Jabber) are stored and sent later by the sending
 * pipeline; createData makes the notification data a case renders from.
 */
interface NotificationService {
    fun notifyInstantEmail(recipient: XdUser, sender: XdUser?, project: XdProject?, subject: String, email: String)

    fun notifyInstantJabber(recipient: XdUser, message: String)

    fun createData(nc: NotificationCase? = null, issue: XdIssue? = null): NotificationData
}

/**
 * Looked up by name on every access.
 */
val notificationService: NotificationService
    get() = ServiceLocator.getBean("notificationService") as NotificationService
