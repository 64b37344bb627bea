/*
 * Text persist job for a Jabber message to a user. The message is stored twice: once as the text
 * body data property and once as the raw content of the notification.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.NotificationDataImpl
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification

class TextJabberNotificationPersistJob(recipient: XdUser, private val message: String) :
        TextNotificationPersistJob(recipient, null) {

    override val suffix get() = "JB"

    override fun persistMetadata(notification: XdUserNotification) {
        val data = NotificationDataImpl().apply {
            set(textBodyNotificationProperty, message)
        }
        notificationsDataMapper.write(notification, data)
    }

    override fun persistContent(notification: XdUserNotification) {
        notificationsDataMapper.writeRaw(notification, XdNotification::content, message)
    }
}
