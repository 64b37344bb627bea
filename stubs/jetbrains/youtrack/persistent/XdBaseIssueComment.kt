// Stand-in for the host application: issue comments.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

abstract class XdBaseIssueComment(entity: Entity) : XdEntity(entity), XdVisibilityEntity {
    companion object : XdNaturalEntityType<XdBaseIssueComment>("BaseIssueComment", LegacyStoreContainer)

    var issue by xdLink1(XdIssue)
    var author by xdLink1(XdUser)
    var text by xdBlobStringProp()
    var deleted by xdBooleanProp()
    var isDraft by xdBooleanProp()

    val permittedUsers by xdLink0_N(XdUser, dbPropertyName = "permittedUser")
    val permittedGroups by xdLink0_N(XdUserGroup, dbPropertyName = "permittedGroup")

    override val permittedUser: XdQuery<XdUser> get() = permittedUsers
    override val permittedGroup: XdQuery<XdUserGroup> get() = permittedGroups

    /** Whether [user] (by default the current one) may do [operation] on this; see the top-level isAccessible. */
    fun isAccessible(operation: Operation, user: XdUser? = currentPrincipal()): Boolean = accessible(operation, user)
}

class XdIssueComment(entity: Entity) : XdBaseIssueComment(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>("IssueComment", LegacyStoreContainer)
}
