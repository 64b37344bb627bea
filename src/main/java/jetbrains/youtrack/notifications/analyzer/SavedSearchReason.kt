/*
 * A watch-folder reason for a saved-search watch rule, typed "search" and printed as "S#" followed
 * by the entity's id string.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.persistent.XdWatchRule

class SavedSearchReason(
        watchRule: XdWatchRule,
        reasonIssueId: String
) : WatchFolderReason(watchRule, reasonIssueId) {

    companion object {
        private const val PREFIX = "S#"
        private const val TYPE = "search"
    }

    override val type = TYPE

    override fun toString() = "$PREFIX${underlyingEntity.toIdString()}"
}
