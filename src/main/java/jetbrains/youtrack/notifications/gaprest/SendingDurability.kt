/*
 * Tracks how far notification sending has progressed. The two stored ids mark the last user and
 * open notifications already sent, while the computed ids read the newest records that exist now.
 * isEmpty compares each pair, and the durability entity and job processor connect this view to
 * storage and processing.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.metadata.long
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.durability.sendingDurabilityJobProcessor
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdSendingDurability
import jetbrains.youtrack.notifications.persistence.XdUserNotification

import kotlinx.dnq.query.lastOrNull
import kotlinx.dnq.toXd

open class SendingDurability : Durability() {
  open val sentUserNotificationId by long().by("lastSentUserNotificationId")
  open val sentOpenNotificationId by long().by("lastSentOpenNotificationId")

  open val lastUserNotificationId: Long
    get() {
      // Takes the local id of the last record, or -1 when there are none, so with no records
      // isEmpty holds only if the stored id is also -1.
      return XdUserNotification.all().lastOrNull()?.entityId?.localId ?: -1
    }

  open val lastOpenNotificationId: Long
    get() {
      return XdOpenNotification.all().lastOrNull()?.entityId?.localId ?: -1
    }

  override val xdEntity: XdSendingDurability get() {
    return entity.toXd<XdSendingDurability>()
  }

  override val durabilityProcessor: DurabilityJobProcessor get() = sendingDurabilityJobProcessor

  /**
   * Example: sent user id 12 against last 12, and sent open id 5 against last 9, gives false
   * because open notifications remain unsent.
   */
  override fun isEmpty() =
      sentUserNotificationId == lastUserNotificationId &&
      sentOpenNotificationId == lastOpenNotificationId
}
