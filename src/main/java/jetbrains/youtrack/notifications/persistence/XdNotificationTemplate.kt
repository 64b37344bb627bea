/*
 * Persists notification templates as entities keyed by a FreeMarker id with blob text content. The
 * companion's new sets both fields before running the caller's init block, and beforeFlush stamps
 * lastModified whenever content changed in the pending transaction.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp

open class XdNotificationTemplate(entity: Entity) : XdEntity(entity) {
  companion object : XdNaturalEntityType<XdNotificationTemplate>("NotificationTemplate", LegacyStoreContainer) {
    fun new(freeMarkerId: String, content: String, init: XdNotificationTemplate.() -> Unit = {}) =
        new {
          this.content = content
          this.freemarkerId = freeMarkerId

          // init runs last, so it can override the content or freemarkerId set above.
          this.init()
        }
  }

  open var freemarkerId by xdRequiredStringProp()

  var lastModified by xdLongProp()

  var content by xdBlobStringProp()

  override fun beforeFlush() {
    super.beforeFlush()

    // only content edits refresh the modification time
    if (hasChanges(XdNotificationTemplate::content)) {
      lastModified = System.currentTimeMillis()
    }
  }
}
