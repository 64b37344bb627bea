/*
 * Email notification channel. It decides whether email delivery is on globally and for each
 * recipient, and it turns a stored notification into the matching email job. A user notification
 * whose case marks its data persistable gets a data-rendered job. Otherwise it gets a plain-text
 * job only if it has a subject property. Open notifications always get an open-email job.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification

import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service
class EmailChannel : NotificationChannel {
    override fun isEnabled() = xdNotificationsConfig.enableSmtp

    /**
     * Both the recipient's email preference and a non-empty address are required, so a user who
     * opted in but has a null or empty email still yields false.
     */
    override fun isEnabled(recipient: Entity): Boolean {
        val recipientProfile = userProfileService.getNotificationsProfile(recipient)
        if (recipientProfile.isEmailNotificationsEnabled) {
            val emailValue = recipient.toXd<XdUser>().email
            return !emailValue.isNullOrEmpty()
        }
        return false
    }

    override fun createNotificationJob(notification: XdNotification, data: NotificationData): NotificationJob? {
        return when (notification) {
            is XdUserNotification -> {
                // A missing case counts as not persistable.
                val isDataPersistable = notification.case?.isDataPersistable ?: false
                if (isDataPersistable) {
                    EmailDataSendNotificationJob(notification, data)
                } else if (data[subjectNotificationProperty] != null) {
                    EmailTextSendNotificationJob(notification, data)
                } else {
                    // Null tells the caller that no email job is made for this notification.
                    null
                }
            }
            is XdOpenNotification -> OpenEmailNotificationJob(notification, data)
            else -> throw IllegalStateException("Can't create job based on $notification")
        }
    }
}
