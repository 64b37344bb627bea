/*
 * Marks a notification reason of type "cluster" that is tied to one persistent entity and carries
 * an issue id and a mask.
 */
package jetbrains.youtrack.notifications.analyzer

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.Reason

class ClusterReason(private val entity: Entity, override val issueId: String, override val mask: Int) : Reason {
    companion object {
        private const val PREFIX = "^#"
        private const val TYPE = "cluster"
    }

    override val type: String
        get() = TYPE

    override val name: String = "cluster"

    override val underlyingEntity: Entity
        get() = entity

    /**
     * Identity rests on the entity alone, so two reasons with the same entity but a different
     * issueId or mask are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is ClusterReason && EntityOperations.equals(other.entity, entity)
    }

    override fun hashCode(): Int {
        return entity.hashCode()
    }

    override fun toString(): String {
        // Gives "^#" followed by the entity's id string.
        return PREFIX + underlyingEntity.toIdString()
    }
}
