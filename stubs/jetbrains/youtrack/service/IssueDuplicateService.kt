// Stand-in for the host application: clusters of duplicate issues.
package jetbrains.youtrack.service

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

/**
 * Issues linked by the link type "Duplicate" ("duplicates" / "is duplicated by") form a cluster: its root
 * duplicates no other issue, the others duplicate the root or another member.
 */
class IssueDuplicateService {
    private val prototype: XdIssueLinkPrototype?
        get() = XdIssueLinkPrototype.all().asSequence().firstOrNull { it.name == DUPLICATE }

    private val duplicatesRole: String get() = prototype?.getRoleName(true) ?: "duplicates"
    private val duplicatedByRole: String get() = prototype?.getRoleName(false) ?: "is duplicated by"

    private fun XdIssue.linked(role: String): List<XdIssue> =
        links.asSequence().filter { it.role == role }.map { it.target }.toList()

    /** The issue the cluster of [issue] grows from, or null when [issue] is in no cluster. */
    fun getRootDuplicate(issue: XdIssue): XdIssue? {
        if (!isInDuplicateCluster(issue)) return null
        val seen = HashSet<XdIssue>()
        var current = issue
        while (seen.add(current)) {
            current = current.linked(duplicatesRole).firstOrNull() ?: return current
        }
        return current
    }

    fun isInDuplicateCluster(issue: XdIssue): Boolean =
        issue.linked(duplicatesRole).isNotEmpty() || issue.linked(duplicatedByRole).isNotEmpty()

    /** The root and every issue duplicating it directly or through other members; just [issue] when it is in no cluster. */
    fun getDuplicateCluster(issue: XdIssue): XdQuery<XdIssue> {
        val root = getRootDuplicate(issue) ?: return listOf(issue.entity).asQuery(XdIssue)
        val cluster = LinkedHashSet<XdIssue>()
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            if (cluster.add(next)) queue.addAll(next.linked(duplicatedByRole))
        }
        return cluster.map { it.entity }.asQuery(XdIssue)
    }

    companion object {
        private const val DUPLICATE = "Duplicate"
    }
}

val issueDuplicateService: IssueDuplicateService = IssueDuplicateService()
