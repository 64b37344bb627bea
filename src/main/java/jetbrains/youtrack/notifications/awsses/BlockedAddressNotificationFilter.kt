/*
 * Rejects notifications to users whose profile marks their email as blocked, for both event-based
 * and issue-based notifications. The reason, event and issue are ignored, so the decision depends
 * on the recipient alone.
 */
package jetbrains.youtrack.notifications.awsses

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NotificationFilter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.profile

import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component
class BlockedAddressNotificationFilter : NotificationFilter {
    override fun reject(reason: NotificationReason, event: Event, recipient: Entity): Boolean {
        return recipient.toXd<XdUser>().profile.emailBlocked
    }

    override fun reject(reason: NotificationReason, issue: Entity, recipient: Entity): Boolean {
        return recipient.toXd<XdUser>().profile.emailBlocked
    }
}
