package jetbrains.youtrack.notifications.data

/**
 * UNKNOWN covers reasons whose entity is neither an issue nor a comment.
 */
enum class MentionReasonType { ISSUE, COMMENT, UNKNOWN }
