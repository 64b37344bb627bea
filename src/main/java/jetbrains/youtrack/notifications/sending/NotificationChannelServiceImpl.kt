/*
 * Builds notification jobs by asking each injected channel in turn. A channel is skipped when it
 * is disabled globally or, for user notifications, disabled for that recipient; other notification
 * types pass the recipient check. Channels that return null are dropped from the result.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("notificationChannelService")
class NotificationChannelServiceImpl : NotificationChannelService {

    /**
     * Spring injects every NotificationChannel bean, and the order of this list sets the order of
     * the resulting jobs.
     */
    @Autowired
    private lateinit var channels: List<NotificationChannel>

    override fun createNotificationJobs(notification: XdNotification): List<NotificationJob> {
        return channels
            .mapNotNull { channel ->
                if (channel.isEnabled() && channel.isEnabledFor(notification)) {
                    // The notification data is read inside the loop, once for each channel that
                    // passes both checks.
                    val data = notificationsDataMapper.read(notification)
                    channel.createNotificationJob(notification, data)
                } else {
                    null
                }
            }
    }

    private fun NotificationChannel.isEnabledFor(notification: XdNotification): Boolean {
        return if (notification is XdUserNotification) {
            isEnabled(notification.recipient.entity)
        } else {
            true
        }
    }

    /**
     * Only the global switch is checked here; per-recipient settings are ignored.
     */
    override fun hasEnabledChannels(): Boolean {
        return channels.any { it.isEnabled() }
    }

}
