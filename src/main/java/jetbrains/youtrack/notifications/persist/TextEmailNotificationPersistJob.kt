/*
 * Text persist job for an email to a user. persistMetadata stores a SIMPLE header value, the
 * subject, the HTML body and the project entity as notification data. persistContent writes the
 * subject and body together as raw content on the same notification. Its suffix is "EM"; the
 * Jabber job uses "JB".
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.NotificationDataImpl
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import mu.KLogging

class TextEmailNotificationPersistJob(recipient: XdUser,
                                      sender: XdUser?,
                                      private val subject: String,
                                      private val body: String,
                                      private val project: XdProject?) : TextNotificationPersistJob(recipient, sender) {
    companion object : KLogging()

    override val suffix get() = "EM"

    override fun persistMetadata(notification: XdUserNotification) {
        val data = NotificationDataImpl().apply {
            set(headerNotificationProperty, YouTrackNotificationHeader.SIMPLE.value)
            set(subjectNotificationProperty, subject)
            set(htmlBodyNotificationProperty, body)
            set(projectNotificationProperty, project?.entity)
        }
        notificationsDataMapper.write(notification, data)
    }

    override fun persistContent(notification: XdUserNotification) {
        // The content joins subject and body with a newline; for example, subject "Hi" and body
        // "<p>x</p>" give "Hi\n<p>x</p>".
        notificationsDataMapper.writeRaw(notification, XdNotification::content, "$subject\n$body")
    }
}
