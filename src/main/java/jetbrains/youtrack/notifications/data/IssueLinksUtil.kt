/*
 * For every directed link kind in the link cache, collects the issues this issue links to by that
 * kind. Issues with a draftOwner are left out. The result is keyed by the kind's capitalized role.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.persistent.linkAssociationsCache
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query

fun XdIssue.getLinkNamesToReportedIssues(): Map<String, XdQuery<XdIssue>> {
    val result = HashMap<String, XdQuery<XdIssue>>()
    linkAssociationsCache.allDirectedLinks.forEach {
        val linkedIssues = IssueLinkPrototypeUtil.getLinkedIssues(this.entity, it).asQuery(XdIssue)
            .query(XdIssue::draftOwner eq null)
        // A kind with no linked issue at this moment gets no entry in the map.
        if (linkedIssues.isNotEmpty) {
            result[it.capitalizedRole] = linkedIssues
        }
    }
    return result
}
