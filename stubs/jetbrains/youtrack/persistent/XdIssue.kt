// Stand-in for the host application: the issue entity.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredBlobStringProp
import kotlinx.dnq.xdStringProp

class XdIssue(entity: Entity) : XdEntity(entity), XdVisibilityEntity {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer) {
        /** The issue with the readable id ("PRJ-12"), or null. */
        fun findById(idReadable: String?): XdIssue? {
            if (idReadable == null) return null
            return all().asSequence().firstOrNull { !it.isRemoved && it.idReadable.equals(idReadable, ignoreCase = true) }
        }
    }

    var project by xdLink1(XdProject)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var description by xdRequiredBlobStringProp()
    var votes by xdIntProp()
    var reporter by xdLink1(XdUser)
    var created by xdLongProp()
    var updated by xdLongProp()

    /** When the issue was resolved; null while it is unresolved. */
    var resolved by xdNullableLongProp()

    /** Deleted by a user (the entity itself stays until it is removed). */
    var deleted by xdBooleanProp()

    /** A draft is an issue being written, seen only by its [draftOwner]. */
    /** The issue's texts are written in Markdown (else in the older wiki markup). */
    var usesMarkdown by xdBooleanProp()

    var isDraft by xdBooleanProp()
    var draftOwner by xdLink0_1(XdUser)

    val attachments by xdLink0_N(XdIssueAttachment)
    val comments by xdLink0_N(XdIssueComment)
    val tags by xdLink0_N(XdIssueTag)
    /** The issue's links to other issues. */
    val links by xdLink0_N(XdIssueLink)
    val permittedUsers by xdLink0_N(XdUser, dbPropertyName = "permittedUser")
    val permittedGroups by xdLink0_N(XdUserGroup, dbPropertyName = "permittedGroup")

    override val permittedUser: XdQuery<XdUser> get() = permittedUsers
    override val permittedGroup: XdQuery<XdUserGroup> get() = permittedGroups

    /** E.g. "PRJ-12": the project's short name and the issue's number in it. */
    val idReadable: String get() = "${project.shortName}-$numberInProject"

    val isResolved: Boolean get() = resolved != null

    /** The comments the current user may read, deleted ones left out, oldest first. */
    fun findAccessibleComments(): XdQuery<XdIssueComment> =
        comments.asSequence().filter { !it.deleted && it.isAccessible(Operation.READ) }.asQuery(XdIssueComment)

    /** Whether [user] (by default the current one) may do [operation] on this; see the top-level isAccessible. */
    fun isAccessible(operation: Operation, user: XdUser? = currentPrincipal()): Boolean = accessible(operation, user)
}
