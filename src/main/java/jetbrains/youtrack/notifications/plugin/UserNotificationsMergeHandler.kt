/*
 * Keeps stored user notifications linked to existing accounts when users are merged or deleted. A
 * merge moves both the sender and the recipient of matching notifications to the surviving user,
 * while a deletion reassigns only the sender to the successor.
 */
package jetbrains.youtrack.notifications.plugin

import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class UserNotificationsMergeHandler : UserMergeHandler {
  override fun priority(): Int {
    return 10000
  }

  override fun userMerged(from: Entity, into: Entity) {
    remapSender(from, into)
    XdUserNotification.filter { it.recipient eq from.toXd<XdUser>() }.asSequence().forEach { t: XdUserNotification -> t.recipient = into.toXd<XdUser>() }
  }

  /**
   * Recipient links are left untouched here, so notifications addressed to the deleted user still
   * name that user as recipient.
   */
  override fun userDeleted(deleted: Entity, successor: Entity) {
    remapSender(deleted, successor)
  }

  private fun remapSender(from: Entity, into: Entity) {
    XdUserNotification.filter { it.sender eq from.toXd<XdUser>() }.asSequence().forEach { t: XdUserNotification -> t.sender = into.toXd<XdUser>() }
  }
}
