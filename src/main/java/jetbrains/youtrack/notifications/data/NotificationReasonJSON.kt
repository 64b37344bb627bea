package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationReason

/**
 * Maps each reason list to JSON element types. The lists are rebuilt on every read.
 */
class NotificationReasonJSON(private val reason: NotificationReason) {
    val savedSearchReasons: List<ReasonJSON> get() = reason.savedSearchReasons.map { ReasonJSON(it) }
    val tagReasons: List<ReasonJSON> get() = reason.tagReasons.map { ReasonJSON(it) }
    val mentionReasons: List<MentionReasonJSON> get() = reason.mentionReasons.map { MentionReasonJSON(it) }
}
