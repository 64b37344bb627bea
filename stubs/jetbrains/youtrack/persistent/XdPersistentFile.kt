// Stand-in for the host application: stored files and issue attachments.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

abstract class XdPersistentFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPersistentFile>("PersistentFile", LegacyStoreContainer)

    var name by xdRequiredStringProp()
}

class XdIssueAttachment(entity: Entity) : XdPersistentFile(entity), XdVisibilityEntity {
    companion object : XdNaturalEntityType<XdIssueAttachment>("IssueAttachment", LegacyStoreContainer)

    var issue by xdLink0_1(XdIssue)

    /** Removed from its issue (the file stays stored). */
    var removed by xdBooleanProp()

    val permittedUsers by xdLink0_N(XdUser, dbPropertyName = "permittedUser")
    val permittedGroups by xdLink0_N(XdUserGroup, dbPropertyName = "permittedGroup")

    override val permittedUser: XdQuery<XdUser> get() = permittedUsers
    override val permittedGroup: XdQuery<XdUserGroup> get() = permittedGroups

    /** Whether [user] (by default the current one) may do [operation] on this; see the top-level isAccessible. */
    fun isAccessible(operation: Operation, user: XdUser? = currentPrincipal()): Boolean = accessible(operation, user)
}
