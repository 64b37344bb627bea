// Stand-in for the host application: an issue's explicit tags.
package jetbrains.youtrack.persistent.tag

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.filterExplicit
import kotlinx.dnq.query.XdQuery

/** The issue's tags but the star tags. */
fun XdIssue.getExplicitTags(): XdQuery<XdIssueTag> = tags.filterExplicit()
