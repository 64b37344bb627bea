/*
 * Collects the reasons a user is notified about an issue: saved-search, tag and mention reasons go
 * into sets, so duplicates are dropped, and there is at most one cluster reason. All of them are
 * exposed as one ordered list.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.Reason

class CompositeReason : NotificationReason {
    override val savedSearchReasons = mutableSetOf<Reason>()
    override val tagReasons = mutableSetOf<Reason>()
    override val mentionReasons = mutableSetOf<Reason>()
    override var clusterReason: Reason? = null

    fun addSavedSearchReason(reason: WatchFolderReason) {
        savedSearchReasons += reason
    }

    fun addTagReason(reason: WatchFolderReason) {
        tagReasons += reason
    }

    fun addMentionReason(reason: MentionReason) =
        mentionReasons.add(reason)

    /**
     * Replaces any earlier cluster reason.
     */
    fun addClusterReason(reason: Reason) {
        clusterReason = reason
    }

    /**
     * Built once on first read, in the order mentions, saved searches, tags, cluster. Add every
     * reason before reading this or calling toString.
     */
    override val subreasons by lazy {
        val result = mutableListOf<Reason>()
        result.addAll(mentionReasons)
        result.addAll(savedSearchReasons)
        result.addAll(tagReasons)
        clusterReason?.let { result.add(it) }
        result
    }

    override fun toString() = subreasons.joinToString(":")
}
