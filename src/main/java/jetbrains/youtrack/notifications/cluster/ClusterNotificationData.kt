/*
 * Holds digest data for a duplicate cluster and folds successive notifications into one. Changes
 * build up in a private list. Until a merge fills that list, the single issue change stored under
 * issueChangeNotificationProperty stands in for it. merge appends this data's changes after the
 * older data's, unions the two reasons and points the issue property at the cluster root. rootMap
 * publishes the current changes before handing back the map.
 */
package jetbrains.youtrack.notifications.cluster

import java.util.LinkedList

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.notifications.data.NotificationIssueChangeAdapter
import jetbrains.youtrack.notifications.main.DigestNotificationData
import jetbrains.youtrack.notifications.main.changesNotificationProperty
import jetbrains.youtrack.notifications.main.clusterRootNotificationProperty
import jetbrains.youtrack.notifications.main.issueChangeNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty

class ClusterNotificationData(issue: Entity?) : DigestNotificationData(issue) {
    private val changes: MutableList<NotificationIssueChangeAdapter> = LinkedList()

    override val rootMap: Map<String, *>
        get() {
            // Writes the changes into the map on every read, so whoever reads rootMap sees the
            // latest merged list rather than a snapshot.
            this[changesNotificationProperty] = currentChanges
            return super.rootMap
        }

    private val currentChanges: List<NotificationIssueChangeAdapter>
        get() {
            if (changes.isNotEmpty()) {
                return changes
            }
            val adapter = this[issueChangeNotificationProperty]
            // Example: before any merge, data holding issue change A yields [A]; data with no
            // issue change stored yields an empty list.
            return if (adapter != null) listOf(adapter) else emptyList()
        }

    override fun merge(oldData: NotificationData) {
        val oldClusterData = oldData as? ClusterNotificationData
        if (oldClusterData != null) {
            // The merged list is copied out before changes is cleared, because currentChanges can
            // return changes itself, and clearing first would lose this data's own entries.
            // Example: old data holding [A] merged into new data holding change B leaves [A, B].
            val merged: MutableList<NotificationIssueChangeAdapter> =
                ArrayList(oldClusterData.currentChanges)
            merged.addAll(currentChanges)
            changes.clear()
            changes.addAll(merged)
            // Both reasons are cast without a check, so a missing or differently typed reason
            // throws here before any reason is written.
            val oldReason = oldClusterData[reasonNotificationProperty] as NotificationReason
            val newReason = this[reasonNotificationProperty] as NotificationReason
            this[reasonNotificationProperty] = merge(oldReason, newReason)
            this[issueNotificationProperty] = this[clusterRootNotificationProperty]
        } else {
            throw IllegalArgumentException("Can not merge cluster with non-cluster data")
        }
    }

    /**
     * Saved-search, tag and mention reasons are set unions of both sides, while the cluster reason
     * comes from one alone. subreasons is rebuilt on each read and lists mentions, then saved
     * searches, then tags, with the cluster reason last when present.
     */
    fun merge(one: NotificationReason, other: NotificationReason): NotificationReason {
        return object : NotificationReason {
            override val savedSearchReasons: Set<Reason> = one.savedSearchReasons + other.savedSearchReasons
            override val tagReasons: Set<Reason> = one.tagReasons + other.tagReasons
            override val mentionReasons: Set<Reason> = one.mentionReasons + other.mentionReasons
            override val clusterReason: Reason? = one.clusterReason

            override val subreasons: List<Reason>
                get() {
                    val list: MutableList<Reason> = java.util.ArrayList()
                    list.addAll(mentionReasons)
                    list.addAll(savedSearchReasons)
                    list.addAll(tagReasons)
                    if (clusterReason != null) {
                        list.add(clusterReason)
                    }
                    return list
                }
        }
    }
}
