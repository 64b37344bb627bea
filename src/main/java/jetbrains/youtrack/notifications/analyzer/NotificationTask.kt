package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.core.persistent.user.XdUser

/**
 * One recipient of a change with every reason that user is told for.
 */
interface NotificationTask {
    val recipient: XdUser
    val reason: CompositeReason
}
