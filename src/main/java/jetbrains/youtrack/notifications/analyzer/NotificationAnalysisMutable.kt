/*
 * Collects notification reasons per user while analyzers run, merging every reason for one user
 * into a single CompositeReason. Saved-search and tag reasons go to the watch rule's owner, and
 * mention reasons go to the mentioned user. tasks then exposes one task per user in the map.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.persistent.XdWatchRule

class NotificationAnalysisMutable : NotificationAnalysisResult {

  val reasons = mutableMapOf<XdUser, CompositeReason>()
  override var issueAfterChange: IssueEntitySnapshotAdapter? = null
  override var issueBeforeChange: IssueEntitySnapshotAdapter? = null

  override val tasks: List<NotificationTask>
    get() = reasons.map {
      object : NotificationTask {
        override val recipient: XdUser
          get() = it.key

        override val reason: CompositeReason
          get() = it.value
      }
    }

  fun isNotEmpty(): Boolean =
      reasons.isNotEmpty()

  fun addSavedSearchReason(rule: XdWatchRule, issueId: String) {
    getOrCreateUserCompositeReason(rule.owner)
        .addSavedSearchReason(SavedSearchReason(rule, issueId))
  }

  fun addTagReason(rule: XdWatchRule, issueId: String) {
    getOrCreateUserCompositeReason(rule.owner)
        .addTagReason(TagReason(rule, issueId))
  }

  fun addMentionReason(mentioned: XdUser, entity: Entity, issueId: String) {
    getOrCreateUserCompositeReason(mentioned)
        .addMentionReason(MentionReason(entity, issueId))
  }

  private fun getOrCreateUserCompositeReason(user: XdUser): CompositeReason {
    // A user reached by several rules or mentions shares one CompositeReason, which is created on
    // first use.
    return reasons.getOrPut(user) { CompositeReason() }
  }
}
