/*
 * Presents a stored notification as a read-only entity. Timestamp and issue come through
 * delegates, and debugInfo is read from the persistent record on every access.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.notifications.persistence.XdNotification
import kotlinx.dnq.toXd

open class Notification : DatabaseEntity() {
    override val xdEntity: XdNotification
        get() = entity.toXd()

    open val timestamp: Long? by long_nullable()

    open val issue: Issue? by directed(Issue::class)

    open val debugInfo: String
        get() = xdEntity.debugInfo
}
