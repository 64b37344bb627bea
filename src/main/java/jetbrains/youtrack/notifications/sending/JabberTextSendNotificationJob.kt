/*
 * Jabber job whose message is the raw text-body property of the notification data, keyed by the
 * notification's entity. JabberChannel uses it when the case does not persist data.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdUserNotification

open class JabberTextSendNotificationJob(
    notification: XdUserNotification,
    data: NotificationData
) :
    JabberSendNotificationJob(notification.entity, notification, data
) {
    override fun render(type: NotificationComponentType): String? {
        return when (type) {
            // Every other component type has no content here and yields null.
            NotificationComponentType.JABBER_BODY -> data.get(textBodyNotificationProperty)
            else -> null
        }
    }
}
