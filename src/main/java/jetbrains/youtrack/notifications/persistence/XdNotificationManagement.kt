package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1

/**
 * Notification settings of the whole application, kept in one entity.
 */
class XdNotificationManagement(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdNotificationManagement>("NotificationManagement", LegacyStoreContainer)

    /**
     * True while the old granular scheme (one notification per change) is used instead of the
     * digest scheme. Off by default.
     */
    var useDeprecatedNotificationScheme by xdBooleanProp()

    /**
     * The issue template previews are rendered for; cleared when that issue is deleted.
     */
    var templateIssue by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)
}
