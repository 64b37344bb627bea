// Stand-in for the host application: issue change events read from the stored ones or built in memory.
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.category.EventCategories
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd

/** Names of the raw values a stored event keeps besides its typed ones. */
object EventValues {
    const val OLD_VALUE = "oldValue"
    const val NEW_VALUE = "newValue"
    const val ADDED = "added"
    const val REMOVED = "removed"
    const val MARKER = "marker"

    /** Where the member is stored on the target when that is not [XdAbstractEvent.memberName] (custom fields). */
    const val STORAGE_NAME = "storageName"

    /** Set when the member is a blob (a text), not a property. */
    const val BLOB = "blob"

    /** The local id of the first event recorded with this one for the same issue: the events of one merge share it. */
    const val BATCH = "batch"
}

/**
 * Whether the current user may see a change of [target] in [container]: the issue must be readable and a
 * changed comment visible to them.
 */
internal fun isVisibleChange(container: Entity, target: Entity): Boolean {
    val issue = container.toXd<XdIssue>()
    if (issue.isRemoved || !issue.isAccessible(Operation.READ)) return false
    val targetXd = XdModel[target.type]?.let { target.toXd<XdEntity>() }
    return when (targetXd) {
        is XdBaseIssueComment -> !targetXd.isRemoved && targetXd.isAccessible(Operation.READ)
        else -> true
    }
}

/** An event read from a stored one. */
class SingleEvent(val xdEvent: XdAbstractEvent) : Event {
    private val stored: Entity get() = xdEvent.entity

    override val entity: Entity get() = stored
    override val category: EventCategory get() = EventCategories.byName(xdEvent.category ?: "")
    override val type: Entity get() = xdEvent.type.entity
    override val author: Entity get() = xdEvent.author.entity
    override val timestamp: Long get() = xdEvent.timestamp
    override val container: Entity get() = xdEvent.container?.entity ?: target
    override val target: Entity get() = xdEvent.target ?: throw IllegalStateException("Event ${xdEvent.xdId} has no target")
    override val memberName: String get() = xdEvent.memberName
    override val isPropertyChange: Boolean get() = xdEvent.type == XdEventType.MODIFY_PROPERTY ||
        stored.getProperty(EventValues.OLD_VALUE) != null || stored.getProperty(EventValues.NEW_VALUE) != null
    override val oldPropertyValue: Any? get() = stored.getProperty(EventValues.OLD_VALUE)
    override val newPropertyValue: Any? get() = stored.getProperty(EventValues.NEW_VALUE)
    override val addedLinks: EntityIterable get() = stored.getLinks(EventValues.ADDED)
    override val removedLinks: EntityIterable get() = stored.getLinks(EventValues.REMOVED)
    override val marker: String? get() = stored.getProperty(EventValues.MARKER) as String?
    override val isVisible: Boolean get() = isVisibleChange(container, target)

    override fun equals(other: Any?): Boolean = other is SingleEvent && other.stored == stored
    override fun hashCode(): Int = stored.hashCode()
    override fun toString(): String = getDebugInfo()
}

/** An event built in memory: the sum of several stored ones, or one derived from a stored one. */
class InMemoryEvent(
    override val entity: Entity?,
    override val category: EventCategory,
    override val type: Entity,
    override val author: Entity,
    override val timestamp: Long,
    override val container: Entity,
    override val target: Entity,
    override val memberName: String,
    override val isPropertyChange: Boolean,
    override val oldPropertyValue: Any?,
    override val newPropertyValue: Any?,
    added: List<Entity>,
    removed: List<Entity>,
    override val marker: String?
) : Event {
    override val addedLinks: EntityIterable = EntityIterable.of { added.asSequence() }
    override val removedLinks: EntityIterable = EntityIterable.of { removed.asSequence() }
    override val isVisible: Boolean get() = isVisibleChange(container, target)

    override fun toString(): String = getDebugInfo()
}

/** E.g. "[12-3:SUMMARY:summary:PRJ-1:john:1700000000000]". */
fun Event.getDebugInfo(): String {
    val issueId = try {
        container.toXd<XdIssue>().let { if (it.isRemoved) "deleted" else it.idReadable }
    } catch (e: RuntimeException) {
        container.toIdString()
    }
    val login = try {
        author.toXd<XdUser>().login
    } catch (e: RuntimeException) {
        author.toIdString()
    }
    return "[${entity?.toIdString() ?: "memory"}:${category.name}:$memberName:$issueId:$login:$timestamp]"
}

/** The debug info of a stored event. */
fun XdAbstractEvent.getEventDebugInfo(): String = SingleEvent(this).getDebugInfo()
