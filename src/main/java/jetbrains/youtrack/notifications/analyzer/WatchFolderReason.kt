/*
 * Turns a watch rule and the id of the issue that triggered it into a notification Reason, reading
 * the name, entity and mask from the rule's watch folder. Subclasses supply only the type and the
 * string form.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdWatchRule

abstract class WatchFolderReason(private val rule: XdWatchRule, private val reasonIssueId: String) :
    Reason {
    override val name: String get() {
        return rule.watchFolder.name
    }

    override val issueId: String get() {
        return reasonIssueId
    }

    override val underlyingEntity: Entity get() {
        return rule.watchFolder.entity
    }

    override val mask: Int get() {
        return rule.mask
    }

    fun getWatchFolder(): Entity {
        return rule.watchFolder.entity
    }

    /**
     * Passes the rule's mask to the rule type, which decides whether its bits are set.
     */
    fun has(type: RuleType): Boolean {
        return type.`is`(mask)
    }

    /**
     * Two reasons are equal only when both the rule and the triggering issue id match. hashCode
     * combines the same two fields, so equal reasons hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is WatchFolderReason) {
            return other.rule == rule && other.reasonIssueId == reasonIssueId
        }
        return false
    }

    override fun hashCode(): Int {
        return reasonIssueId.hashCode() + 31 * rule.hashCode()
    }
}
