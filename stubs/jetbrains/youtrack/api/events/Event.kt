// Stand-in for the host application: issue change events, their categories and merges.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable

/**
 * One change of an issue or of an entity in it (a comment, an attachment): a property set from an old to a
 * new value, or links added and removed.
 */
interface Event {
    /** The stored event, or null for an event built in memory. */
    val entity: Entity?

    val category: EventCategory

    /** ADD, REMOVE or UPDATE (an XdEventType entity). */
    val type: Entity

    val author: Entity
    val timestamp: Long

    /** The issue the changed entity belongs to. */
    val container: Entity

    /** The changed entity: the issue itself, a comment, an attachment. */
    val target: Entity

    /** The changed property or link. */
    val memberName: String

    val isPropertyChange: Boolean
    val oldPropertyValue: Any?
    val newPropertyValue: Any?
    val addedLinks: EntityIterable
    val removedLinks: EntityIterable

    /** How the change was applied (e.g. silently); null for an ordinary change. */
    val marker: String?

    /** Whether the current user may see the change. */
    val isVisible: Boolean
}

/** A kind of change (summary, comments, tags...). */
interface EventCategory {
    val name: String

    /** The event as seen through this category. */
    fun createProxyEvent(event: Event): Event
}

/** The changes one author made to one issue within a short time, seen as one change. */
interface EventMerge {
    val id: String
    val issue: Entity
    val author: Entity
    val firstTimestamp: Long
    val lastTimestamp: Long

    /** The events in the order they happened. */
    val events: List<Event>
    val firstEvent: Event
    val lastEvent: Event

    /** Local ids of the stored events. */
    val eventIds: List<Long>

    /** One event per changed member: the first old value and the last new value, the links added and removed in sum. */
    val cumulativeEvents: List<Event>

    /** The cumulative events, each seen through its category. */
    val cumulativeProxyEvents: List<Event>

    /** The cumulative events, seen through their categories, that the current user may see. */
    fun getVisibleEvents(): List<Event> = cumulativeProxyEvents.filter { it.isVisible }

    /** The visible events that [filter] accepts. */
    fun getVisibleEvents(filter: (Event) -> Boolean): List<Event> = getVisibleEvents().filter(filter)
}

/** Told about the changes of issues, when a merge starts and when it is complete. */
interface EventMergeConsumer {
    fun isEnabled(issue: Entity): Boolean

    fun onMergeStart(event: Entity)

    fun onMerge(merge: EventMerge)
}
