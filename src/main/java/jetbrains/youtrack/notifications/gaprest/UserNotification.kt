/*
 * Exposes a stored user notification as a REST resource. Its open properties read the recipient,
 * sender, text content, metadata and an optional timestamp through delegates over the wrapped
 * database entity.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.notifications.persistence.XdUserNotification

import kotlinx.dnq.toXd

open class UserNotification : XdDatabaseEntity() {
    /**
     * Converted from the generic entity on every access and never cached.
     */
    override val xdEntity: XdUserNotification get() = entity.toXd()

    open val recipient: User? by directed<User>()
    open val sender: User? by directed<User>()
    open val content by text()
    open val metadata by text()
    open val timestamp by long_nullable()
}
