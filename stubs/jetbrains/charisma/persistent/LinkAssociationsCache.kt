// Stand-in for the host application: the link types of the application seen from either side.
package jetbrains.charisma.persistent

import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.links.persistent.Link_Direction
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence

/** Read from the stored link types on each call. */
class LinkAssociationsCache {
    /** Each side of each link type by its role ("depends on", "is required for"). */
    fun getAssociations(direction: LinkDirection): Map<String, Link_Direction>? =
        allDirectedLinks.filter {
            direction == LinkDirection.BOTH || it.outward() == (direction == LinkDirection.OUTWARD)
        }.associateBy { it.role }

    /** Both sides of every directed link type, and the one side of every undirected one. */
    val allDirectedLinks: List<Link_Direction>
        get() = XdIssueLinkPrototype.all().asSequence().flatMap { prototype ->
            if (prototype.targetToSource == null) sequenceOf(Link_Direction(prototype, true))
            else sequenceOf(Link_Direction(prototype, true), Link_Direction(prototype, false))
        }.toList()
}

val linkAssociationsCache: LinkAssociationsCache = LinkAssociationsCache()
