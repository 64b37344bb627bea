/*
 * Describes one @mention as a notification reason, tied to the issue or comment entity that holds
 * the mention. The display name is fixed at construction from the entity's persistent type.
 * Equality and hash code follow only the entity, so two reasons for the same entity compare equal
 * whatever their issueId.
 */
package jetbrains.youtrack.notifications.analyzer

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

class MentionReason(private val entity: Entity,
                    override val issueId: String) : Reason {
  override val name: String

  init {
    // An issue or a comment gets a localized name; any other entity gets unlocalized text with the
    // raw entity type appended.
    name = entity.toXd<XdEntity>().let {
      when (it) {
        is XdIssue -> localizer.localizedMsg("MentionReason.@Mention_in_an_issue_description")
        is XdIssueComment -> localizer.localizedMsg("MentionReason.@Mention_in_a_comment")
        else -> "Mention in an unknown entity " + entity.type
      }
    }
  }

  override val mask: Int
    get() = 0

  override val type: String get() {
    return TYPE
  }

  override val underlyingEntity: Entity get() {
    return entity
  }

  override fun equals(other: Any?): Boolean {
    return other != null && other is MentionReason && EntityOperations.equals(other.entity, entity)
  }

  override fun hashCode(): Int {
    return entity.hashCode()
  }

  override fun toString(): String {
    // The string is the prefix followed by the entity's id string, so it also depends only on the
    // entity.
    return PREFIX + underlyingEntity.toIdString()
  }

  companion object {
    private const val PREFIX = "@#"
    private const val TYPE = "@mention"
  }
}
