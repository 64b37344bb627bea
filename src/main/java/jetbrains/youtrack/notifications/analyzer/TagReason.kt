/*
 * Identifies a notification reason that comes from a tag watch folder: its type is "tag" and its
 * string form is "T#" followed by the folder entity's id string.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.persistent.XdWatchRule

class TagReason(watchRule: XdWatchRule, reasonIssueId: String) :
    WatchFolderReason(watchRule, reasonIssueId) {
    override fun toString(): String {
        return PREFIX + underlyingEntity.toIdString()
    }

    override val type: String get() {
        return TYPE
    }

    companion object {
        private const val TYPE = "tag"
        private const val PREFIX = "T#"
    }
}
