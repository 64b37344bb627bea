// Stand-in for the host application: the action header of a notification (X-YouTrack-Action).
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.api.l10n.localizer

interface NotificationHeader {
    /** A short code of the action. */
    val alias: String

    /** The text of the header. */
    val value: String
}

/** The host's predefined headers; the text is the message "NotificationHeader.<alias>". */
enum class YouTrackNotificationHeader(override val alias: String) : NotificationHeader {
    SIMPLE("SIMPLE"),
    CREATED_ISSUE("CR"),
    UPDATED_ISSUE("UP"),
    COMMENTED_ISSUE("COM"),
    ASSIGNED_ISSUE("AS"),
    ISSUE_TAGGED("TAG"),
    ISSUE_UNTAGGED("UNTAG"),
    ISSUE_VOTE("VOTE");

    override val value: String
        get() = localizer.localizedMsg("NotificationHeader.$alias")
}
