/*
 * Presents a stored user notification as a REST entity. Content and metadata are read in
 * decompressed form from the backing XdUserNotification, the recipient and sender are linked
 * users, and the timestamp may be null.
 */
package jetbrains.youtrack.notifications.gaprest

import com.fasterxml.jackson.annotation.JsonRawValue

import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.notifications.persistence.XdUserNotification

import kotlinx.dnq.toXd

open class UserNotificationUncompressed : DatabaseEntity() {

    open val recipient: User? by directed(User::class)

    open val sender: User? by directed(User::class)

    open val content: String? by readOnlyDelegate { xdEntity.decompressedContent }

    /**
     * The decompressed metadata string goes into the JSON output as-is, not as a quoted string.
     */
    @get:JsonRawValue
    open val metadata: String? by readOnlyDelegate { xdEntity.decompressedMetadata }

    open val timestamp: Long? by long_nullable()

    override val xdEntity: XdUserNotification get() = entity.toXd()
}
