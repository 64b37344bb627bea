/*
 * Stores an open notification as an XdNotification subtype with sender and recipient address
 * fields, and builds a compact debug label from its id, issue and timestamp.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdOpenNotification(entity: Entity) : XdNotification(entity) {
  companion object : XdNaturalEntityType<XdOpenNotification>("OpenNotification", LegacyStoreContainer)

  var fromEmail by xdRequiredStringProp()

  var fromPersonal by xdStringProp()

  var toEmails by xdRequiredStringProp()

  var ccEmails by xdStringProp()

  override val debugInfo: String get() {
    return StringBuilder().run {
      append("[", this@XdOpenNotification.xdId, ":")
      append("OP:")
      // A missing issue shows as ?-?, so the label is still built when no issue is linked.
      append(this@XdOpenNotification.issue?.idReadable ?: "?-?", ":")
      append(this@XdOpenNotification.timestamp)
      append("]")

      toString()
    }
  }
}
