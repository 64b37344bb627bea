// Stand-in for the host application: events rebuilt from the stored ones, and issues rolled back through them.
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EventCategories
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.multiplier.AddCommentEventMultiplier
import jetbrains.youtrack.event.rollback.multiplier.AddIssueEventMultiplier
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import jetbrains.exodus.query.LinkEqual
import org.springframework.stereotype.Service

/** Turns one event into the events it stands for; null when it does not apply to the event. */
interface EventMultiplier {
    fun multiply(event: Event): List<Event>?
}

/** The stored events of [issue] (of the issue itself and of the entities in it), in the order they happened. */
internal fun storedEventsOf(issue: XdIssue): List<XdRealEvent> =
    XdRealEvent.query(LinkEqual("container", issue.entity)).asSequence()
        .sortedWith(compareBy<XdRealEvent>({ it.timestamp }, { it.entityId.localId }))
        .toList()

@Service("eventRollbackService")
class EventRollbackService {
    private val defaultMultipliers: List<EventMultiplier> = listOf(AddIssueEventMultiplier(), AddCommentEventMultiplier())

    /** The events [events] (stored ones of [issue]) stand for, in order; each multiplied by the first multiplier that applies. */
    fun createEvents(issue: XdIssue, events: XdQuery<XdRealEvent>, multipliers: List<EventMultiplier> = defaultMultipliers): Sequence<Event> =
        events.asSequence()
            .filter { it.container == null || it.container == issue }
            .sortedWith(compareBy<XdRealEvent>({ it.timestamp }, { it.entityId.localId }))
            .flatMap { multiply(SingleEvent(it), multipliers).asSequence() }

    /** The events one stored event stands for. */
    fun buildInMemoryEvents(event: XdAbstractEvent): List<Event> = multiply(SingleEvent(event), defaultMultipliers)

    /** Every event of [issue], the latest first. */
    fun reconstructInMemoryReversedEvents(issue: XdIssue): List<Event> =
        storedEventsOf(issue).asReversed().flatMap { multiply(SingleEvent(it), defaultMultipliers) }

    private fun multiply(event: Event, multipliers: List<EventMultiplier>): List<Event> =
        multipliers.asSequence().mapNotNull { it.multiply(event) }.firstOrNull() ?: listOf(event)
}

val eventRollbackService: EventRollbackService
    get() = ServiceLocator.getBean("eventRollbackService") as EventRollbackService

/**
 * Undoes, in the current transaction, the stored changes of [issue] that [undo] selects, the latest first.
 * The caller discards the rolled back state with revert(). Null when the issue's creation is undone too.
 */
private fun rollBack(issue: XdIssue, undo: (XdRealEvent) -> Boolean): XdIssue? {
    var created = true
    for (xdEvent in storedEventsOf(issue).asReversed()) {
        if (!undo(xdEvent)) continue
        val event = SingleEvent(xdEvent)
        if (event.category === EventCategories.issueCreated) {
            created = false
            continue
        }
        undoEvent(event, xdEvent.entity)
    }
    return if (created) issue else null
}

private fun undoEvent(event: Event, stored: Entity) {
    val target = event.target
    val member = stored.getProperty(EventValues.STORAGE_NAME) as String? ?: event.memberName
    val type = event.type
    when {
        // an entity added to or removed from the issue (attachment, comment)
        type == XdEventType.ADD.entity && target != event.container -> event.container.deleteLink(memberOf(event), target)
        type == XdEventType.REMOVE.entity && target != event.container -> event.container.addLink(memberOf(event), target)
        stored.getProperty(EventValues.BLOB) == true -> {
            val old = event.oldPropertyValue as String?
            if (old == null) target.deleteBlob(member) else target.setBlobString(member, old)
        }
        event.isPropertyChange -> {
            val old = event.oldPropertyValue as Comparable<*>?
            if (old == null) target.deleteProperty(member) else target.setProperty(member, old)
        }
        else -> {
            event.addedLinks.toList().forEach { target.deleteLink(member, it) }
            event.removedLinks.toList().forEach { target.addLink(member, it) }
        }
    }
}

/** The issue's link that holds the entity an ADD or REMOVE event is about. */
private fun memberOf(event: Event): String =
    if (event.category === EventCategories.commentText) "comments" else event.memberName

/** [issue] as it was before [time]: its changes at [time] and later undone. */
fun revertToStateBeforeTime(issue: XdIssue, time: Long): XdIssue? = rollBack(issue) { it.timestamp >= time }

/** [issue] as it was at [time]: its later changes undone. */
fun revertToStateAfterTime(issue: XdIssue, time: Long): XdIssue? = rollBack(issue) { it.timestamp > time }

/** The issue as it was before the stored [event]: that event and the later ones undone. */
fun XdIssue.revertToStateBefore(event: Entity): XdIssue? {
    val from = event.toXd<XdRealEvent>()
    return rollBack(this) { it.entityId.localId >= from.entityId.localId }
}

/** The issue as it was right after the stored [event]: the later events undone. */
fun XdIssue.revertToStateAfter(event: Entity): XdIssue {
    val from = event.toXd<XdRealEvent>()
    return rollBack(this) { it.entityId.localId > from.entityId.localId } ?: this
}
