/*
 * Classifies what a mention reason points at. Issue is checked before IssueComment, and any other
 * entity gives UNKNOWN. The check is made again on each read.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.MentionReasonType
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.Reason

class MentionReasonJSON(private val reason: Reason) {
    val type: MentionReasonType
        get() = when {
            DnqUtils._instanceOf(reason.underlyingEntity, "Issue") -> MentionReasonType.ISSUE

            DnqUtils._instanceOf(reason.underlyingEntity, "IssueComment") -> MentionReasonType.COMMENT

            else -> MentionReasonType.UNKNOWN
        }
}
