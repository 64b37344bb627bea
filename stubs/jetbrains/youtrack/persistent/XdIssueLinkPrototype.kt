// Stand-in for the host application: issue link types and the links between issues.
package jetbrains.youtrack.persistent

import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A link type, e.g. "Duplicate": "duplicates" from the source, "is duplicated by" from the target. */
class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLinkPrototype>("IssueLinkPrototype", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var sourceToTarget by xdRequiredStringProp()

    /** Null for an undirected type, whose both sides read [sourceToTarget]. */
    var targetToSource by xdStringProp()

    /** The role seen from the source (outward) or from the target. */
    fun getRoleName(outward: Boolean): String = if (outward) sourceToTarget else targetToSource ?: sourceToTarget

    fun getDirectedLink(direction: LinkDirection): DirectedLink = DirectedLink(getRoleName(direction != LinkDirection.INWARD))

    class DirectedLink(val role: String?) {
        fun getCapitalizedRole(): String? = role?.replaceFirstChar { it.uppercaseChar() }
    }
}

/** One side of a link between two issues: [target] is [role] of the issue holding the link. */
class XdIssueLink(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLink>("IssueLink", LegacyStoreContainer)

    var role by xdRequiredStringProp()
    var target by xdLink1(XdIssue)
}
