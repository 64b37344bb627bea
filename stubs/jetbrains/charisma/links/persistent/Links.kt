// Stand-in for the host application: link types seen from one side, and the issues linked by them.
package jetbrains.charisma.links.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** A link type seen from its source ([outward]) or from its target. */
class Link_Direction(private val prototype: XdIssueLinkPrototype, private val outward: Boolean) {
    fun linkPrototype(): Entity = prototype.entity

    fun outward(): Boolean = outward

    /** The role of the linked issues from this side, e.g. "depends on". */
    val role: String get() = prototype.getRoleName(outward)

    /** The role with a capital first letter, e.g. "Depends on". */
    val capitalizedRole: String get() = role.replaceFirstChar { it.uppercaseChar() }
}

object IssueLinkPrototypeUtil {
    /** The issues [issue] links to with the role of [link]. */
    fun getLinkedIssues(issue: Entity, link: Link_Direction): Iterable<Entity> = getLinkedIssuesByRole(issue, link.role)

    /** The issues [issue] links to with [role]. */
    fun getLinkedIssuesByRole(issue: Entity, role: String): Iterable<Entity> =
        issue.toXd<XdIssue>().links.asSequence().filter { it.role == role }.map { it.target.entity }.toList()

    /** The roles [issue] has links of, each once. */
    fun getDistinguishableDirectedLinks(issue: Entity): List<String> =
        issue.toXd<XdIssue>().links.asSequence().map { it.role }.distinct().toList()
}
