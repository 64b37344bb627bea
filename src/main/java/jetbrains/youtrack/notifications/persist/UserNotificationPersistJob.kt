/*
 * Base for jobs that persist a notification to one recipient from an optional sender; subclasses
 * fill the new XdUserNotification through the two hooks below.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.persistence.XdUserNotification

abstract class UserNotificationPersistJob(
        val recipient: XdUser,
        val sender: XdUser?
) : AbstractNotificationPersistJob() {

    abstract fun persistContent(notification: XdUserNotification)

    abstract fun persistMetadata(notification: XdUserNotification)
}
