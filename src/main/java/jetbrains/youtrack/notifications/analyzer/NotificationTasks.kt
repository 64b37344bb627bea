/*
 * Gathers notification reasons per user: saved-search and tag watch-rule matches go to the rule's
 * owner, and mentions go to the mentioned user. Each add finds or creates that user's
 * CompositeReason and appends a reason holding the issue id.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdWatchRule

class NotificationTasks {
    /**
     * Insertion order keeps users in the order they first got a reason.
     */
    private val tasksMap = LinkedHashMap<XdUser, CompositeReason>()

    /**
     * Returns the live map itself, so later adds show through it.
     */
    fun getTasks(): Map<XdUser, CompositeReason> {
        return tasksMap
    }

    val isNotEmpty: Boolean
        get() = !tasksMap.isEmpty()

    fun addSavedSearchReason(rule: XdWatchRule, issueId: String) {
        getOrCreateUserCompositeReason(rule.owner).addSavedSearchReason(SavedSearchReason(rule, issueId))
    }

    fun addTagReason(rule: XdWatchRule, issueId: String) {
        getOrCreateUserCompositeReason(rule.owner).addTagReason(TagReason(rule, issueId))
    }

    fun addMentionReason(mentioned: XdUser, entity: Entity, issueId: String) {
        getOrCreateUserCompositeReason(mentioned).addMentionReason(MentionReason(entity, issueId))
    }

    private fun getOrCreateUserCompositeReason(user: XdUser): CompositeReason {
        return tasksMap.getOrPut(user) { CompositeReason() }
    }
}
