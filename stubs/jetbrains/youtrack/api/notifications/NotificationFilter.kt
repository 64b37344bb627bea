// Stand-in for the host application: a veto on notifying a user.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event

/** Every filter bean is asked before a user is notified; one rejection suffices. */
interface NotificationFilter {
    /** True when [recipient] must not be told about [event] for [reason]. */
    fun reject(reason: NotificationReason, event: Event, recipient: Entity): Boolean

    /** True when [recipient] must not be told about [issue] for [reason]. */
    fun reject(reason: NotificationReason, issue: Entity, recipient: Entity): Boolean
}
