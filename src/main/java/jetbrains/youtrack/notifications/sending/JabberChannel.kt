/*
 * Gates and builds Jabber delivery for notifications. The no-argument isEnabled reads the global
 * notifications config, and isEnabled(recipient) also needs the user's profile opt-in and a
 * non-empty Jabber account name. createNotificationJob picks the job type. A user notification
 * whose case persists data gets a case job. Otherwise it gets a text job if the data has a text
 * body, or no job at all.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class JabberChannel : NotificationChannel {
    override fun isEnabled(): Boolean {
        return XdNotificationsConfig.get().enableJabber
    }

    override fun isEnabled(recipient: Entity): Boolean {
        // Both conditions must hold, so a user who opted in but has no account name is reported as
        // disabled.
        recipient.toXd<XdUser>().let { recipientXdUser ->
            return userProfileService.getNotificationsProfile(recipientXdUser).isJabberNotificationsEnabled &&
                    !recipientXdUser.jabberAccountName.isNullOrEmpty()
        }
    }

    override fun createNotificationJob(notification: XdNotification, data: NotificationData): NotificationJob? {
        when (notification) {
            is XdUserNotification -> {
                // A notification with no case counts as not persistable and falls through to the
                // text-body check.
                val isDataPersistable = notification.case?.isDataPersistable ?: false
                // A persistable case wins even when a text body is also present; with neither,
                // null means no Jabber job for this notification.
                return if (isDataPersistable) JabberCaseSendNotificationJob(notification, data)
                    else if (data.get(textBodyNotificationProperty) != null) JabberTextSendNotificationJob(notification, data)
                    else null
            }
            is XdOpenNotification -> {
                // open notifications are not sent over jabber
                return null
            }
            else -> {
                // Any notification type other than user and open notifications fails here instead
                // of being skipped.
                throw IllegalStateException("Can't create job based on $notification")
            }
        }
    }
}
