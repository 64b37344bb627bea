/*
 * A delivery channel that can be switched off globally or per recipient, and that turns a
 * notification into a job.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.persistence.XdNotification

interface NotificationChannel {

    fun isEnabled(): Boolean

    fun isEnabled(recipient: Entity): Boolean

    /**
     * Null means this channel makes no job for the notification.
     */
    fun createNotificationJob(notification: XdNotification, data: NotificationData): NotificationJob?

}
