// Stand-in for the host application: explicit tags (the ones users set, not the star marks).
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.issueFolders.starService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.ne

/** The tags but the star tags. */
fun XdQuery<XdIssueTag>.filterExplicit(): XdQuery<XdIssueTag> {
    val star = starService.starName
    return filter { it.name ne star }
}
