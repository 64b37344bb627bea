/*
 * Stores a notification addressed to one user as a store entity. It links to the recipient, an
 * optional sender, an optional issue and any number of events, and it keeps the case by name and
 * the payload as a blob string. The case object is looked up in the notification pool on each
 * read. debugInfo joins these values into a one-line bracketed summary.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.gaprest.notificationPool
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.toList

class XdUserNotification(entity: Entity) : XdNotification(entity) {
    companion object : XdNaturalEntityType<XdUserNotification>("UserNotification", LegacyStoreContainer)

    /**
     * Deleting the recipient deletes the notification, while deleting a sender or issue only
     * clears that link.
     */
    var recipient by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var sender by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    var cluster by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)

    val events by xdLink0_N(XdRealEvent, onTargetDelete = OnDeletePolicy.CLEAR)

    var caseName by xdStringProp()

    var notificationData by xdBlobStringProp()

    var read by xdBooleanProp()

    /**
     * This is looked up by name on every access and is null when caseName is null.
     */
    val case: NotificationCase? get() = caseName?.let { notificationPool.findNotificationCaseByName(it) }

    override val debugInfo: String get() {
        return StringBuilder().also { sb ->
            sb.append("[")
            sb.append(this.xdId).append(":")
            sb.append(this.case?.header?.alias ?: "??").append(":")
            sb.append(this.issue?.idReadable ?: "?-?").append(":")
            sb.append(this.timestamp).append(":")
            // Only the first and last event ids in query order are shown, so events 3, 5 and 9
            // give "3#9:". With no events nothing is added.
            events.toList().takeIf { it.isNotEmpty() }?.let { events -> sb.append(events.first().xdId).append("#").append(events.last().xdId).append(":") }
            sb.append(sender?.xdId ?: "?-?").append("#").append(recipient.xdId)
            sb.append("]")
        }.toString()
    }
}
