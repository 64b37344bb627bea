/*
 * Email job whose body is rendered from the notification data, using templates that the
 * notification case picks for each component type.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.persistence.XdUserNotification

/**
 * When the notification has a cluster, the first superclass argument is the cluster id and the
 * recipient id joined by a colon, for example 12-3:45-6; otherwise it is the notification's own
 * entity.
 */
open class EmailDataSendNotificationJob(notification: XdUserNotification, data: NotificationData)
    : EmailSendNotificationJob(
        notification.cluster?.let { "${it.entityId}:${notification.recipient.entityId}" } ?: notification.entity,
        notification,
        data) {
    // Throws IllegalArgumentException when no case is stored, so both render and schedule fail for
    // notifications without a case.
    private val caseNotNull: NotificationCase
        get() = case ?: throw IllegalArgumentException("Stored notification ${notification.xdId} does not contain case name")

    override fun render(type: NotificationComponentType) = templateRenderer.render(data.rootMap, caseNotNull.getTemplateId(type), ctxProject)

    override fun schedule() {
        if (caseNotNull.isDataCumulative) {
            notificationJobProcessor.queueIn(this)
        } else {
            notificationJobProcessor.queue(this)
        }
    }
}
