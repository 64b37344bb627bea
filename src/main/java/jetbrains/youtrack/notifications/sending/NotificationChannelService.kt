package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.notifications.persistence.XdNotification

/**
 * Turns a stored notification into one send job per channel that takes it.
 */
interface NotificationChannelService {
    fun createNotificationJobs(notification: XdNotification): List<NotificationJob>

    fun hasEnabledChannels(): Boolean
}
