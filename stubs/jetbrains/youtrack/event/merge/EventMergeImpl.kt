// Stand-in for the host application: merges of issue change events.
package jetbrains.youtrack.event.merge

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.EventValues
import jetbrains.youtrack.event.rollback.InMemoryEvent
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.event.rollback.storedEventsOf
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

/**
 * The events of one issue seen as one change. Its id names its first and last event ("12-40").
 */
class EventMergeImpl(events: List<Event>) : EventMerge {
    init {
        require(events.isNotEmpty()) { "An event merge needs events" }
    }

    override val events: List<Event> = events.sortedWith(compareBy<Event>({ it.timestamp }, { it.entity?.id?.localId ?: Long.MAX_VALUE }))

    override val firstEvent: Event get() = events.first()
    override val lastEvent: Event get() = events.last()

    override val id: String
        get() = "${firstEvent.entity?.id?.localId ?: firstEvent.timestamp}-${lastEvent.entity?.id?.localId ?: lastEvent.timestamp}"

    override val issue: Entity get() = firstEvent.container
    override val author: Entity get() = firstEvent.author
    override val firstTimestamp: Long get() = firstEvent.timestamp
    override val lastTimestamp: Long get() = lastEvent.timestamp

    override val eventIds: List<Long> get() = events.mapNotNull { it.entity?.id?.localId }

    /**
     * The events of each changed member summed up, in the order the members first changed: a property
     * from its first old to its last new value, links by what was added and removed in sum, an entity
     * added and removed again not at all. Changes that sum up to nothing are left out.
     */
    override val cumulativeEvents: List<Event> by lazy {
        events.groupBy { Triple(it.category.name, it.target, it.memberName) }.values.mapNotNull { cumulate(it) }
    }

    override val cumulativeProxyEvents: List<Event>
        get() = cumulativeEvents.map { it.category.createProxyEvent(it) }

    override fun toString(): String = "EventMerge[$id]"

    private fun cumulate(group: List<Event>): Event? {
        if (group.size == 1) return group.single()
        val first = group.first()
        val last = group.last()
        val add = XdEventType.ADD.entity
        val remove = XdEventType.REMOVE.entity
        if (first.type == add && last.type == remove) return null
        if (first.isPropertyChange && last.isPropertyChange) {
            val type = if (first.type == add) add else last.type
            if (type != add && first.oldPropertyValue == last.newPropertyValue) return null
            return InMemoryEvent(last.entity, last.category, type, last.author, last.timestamp, last.container, last.target,
                last.memberName, true, first.oldPropertyValue, last.newPropertyValue, emptyList(), emptyList(), last.marker)
        }
        val added = LinkedHashSet<Entity>()
        val removed = LinkedHashSet<Entity>()
        for (event in group) {
            event.addedLinks.forEach { if (!removed.remove(it)) added.add(it) }
            event.removedLinks.forEach { if (!added.remove(it)) removed.add(it) }
        }
        if (added.isEmpty() && removed.isEmpty() && first.type != add) return null
        return InMemoryEvent(last.entity, last.category, last.type, last.author, last.timestamp, last.container, last.target,
            last.memberName, false, null, null, added.toList(), removed.toList(), last.marker)
    }
}

/** The batch (the events recorded together) a stored event belongs to. */
private fun batchOf(event: XdRealEvent): Any = event.entity.getProperty(EventValues.BATCH) ?: event.entityId.localId

/** Merges of stored events: the events recorded together for one issue make one merge. */
private fun mergesOf(events: List<XdRealEvent>): List<EventMerge> =
    events.groupBy { (it.container?.entity ?: it.target) to batchOf(it) }.values.map { batch -> EventMergeImpl(batch.map { SingleEvent(it) }) }

/** The merges of [issue]'s changes, the latest first. */
fun getReverseEventMerges(issue: XdIssue): Sequence<EventMerge> = mergesOf(storedEventsOf(issue)).asReversed().asSequence()

/**
 * The merges of [issue]'s changes by [author] from the event [fromLocalId] to the event [toLocalId], in the
 * order they happened.
 */
fun getDirectEventMerges(issue: XdIssue?, fromLocalId: Long, toLocalId: Long, author: XdUser?): Sequence<EventMerge> {
    if (issue == null) return emptySequence()
    val events = storedEventsOf(issue).filter {
        it.entityId.localId in fromLocalId..toLocalId && (author == null || it.author == author)
    }
    return mergesOf(events).asSequence()
}

/** These events grouped by issue into merges, in the order they happened. */
fun XdQuery<XdRealEvent>.groupByContainerAndMerge(): List<EventMerge> =
    mergesOf(asSequence().sortedWith(compareBy<XdRealEvent>({ it.timestamp }, { it.entityId.localId })).toList())
