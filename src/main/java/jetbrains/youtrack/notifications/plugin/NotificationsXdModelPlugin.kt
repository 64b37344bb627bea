/*
 * Adds a zero-to-many link from issues to the users recorded as notified, and registers it with
 * the persistent model as a type extension.
 */
package jetbrains.youtrack.notifications.plugin

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlin.reflect.KProperty1

class NotificationsXdModelPlugin : XdModelPlugin {
    override val typeExtensions: List<KProperty1<out XdEntity, *>>
        get() = listOf<KProperty1<XdIssue, Any?>>(XdIssue::notifiedUsers)
}

/**
 * With CLEAR on both sides, deleting the issue or a linked user clears the link rather than
 * deleting the other entity.
 */
val XdIssue.notifiedUsers: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
