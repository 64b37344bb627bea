/*
 * Suppresses notifications about an issue the recipient has muted, unless the reason includes a
 * mention. The event overload delegates with the event's container as the issue, and the mute
 * check looks that issue up in the recipient's notifications profile.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NotificationFilter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class MutedThreadNotificationFilter : NotificationFilter {
  override fun reject(reason: NotificationReason,
                      event: Event,
                      recipient: Entity): Boolean {
    return reject(reason, event.container, recipient)
  }

  override fun reject(reason: NotificationReason,
             issue: Entity,
             recipient: Entity): Boolean {
    // Mention should reach muted user anyway
    // Any mention lets the notification through, even when the thread is muted.
    if (reason.mentionReasons.isNotEmpty()) {
      return false
    }

    // The result is true, which rejects the notification, only when the issue is among the muted
    // threads.
    val profile = userProfileService.getNotificationsProfile(recipient.toXd<XdUser>())
    return profile.mutedThreads.contains(issue)
  }
}
