/*
 * Classifies the entity that a mention reason points at, for notification JSON.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.Reason

class MentionReasonJSON(private val reason: Reason) {
    /**
     * The Issue check comes before IssueComment. An entity that matches neither type name becomes
     * UNKNOWN.
     */
    val type: MentionReasonType
        get() = if (DnqUtils.`_instanceOf`(reason.underlyingEntity, "Issue")) {
            MentionReasonType.ISSUE
        } else if (DnqUtils.`_instanceOf`(reason.underlyingEntity, "IssueComment")) {
            MentionReasonType.COMMENT
        } else {
            MentionReasonType.UNKNOWN
        }
}
