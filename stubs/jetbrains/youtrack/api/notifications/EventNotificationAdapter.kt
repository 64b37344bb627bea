// Stand-in for the host application: an issue change event as templates see it.
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.toList

/** The view of one event of an issue change given to notification templates. */
interface EventNotificationAdapter {
    val event: Event

    /** The category of the adapted event. */
    val adaptedEventCategory: EventCategory

    /** The name of the category, as templates test it (`change.hasEvent("...")`). */
    val category: String

    /** The changed member as shown to the user. */
    val name: String

    /** One line describing the change. */
    val presentation: String
}

/** An adapter over an event whose values are of type [T]. */
abstract class AbstractEventNotificationAdapter<T>(override val event: Event) : EventNotificationAdapter {
    override val adaptedEventCategory: EventCategory
        get() = event.category

    override val category: String
        get() = adaptedEventCategory.name

    abstract val isMultiValue: Boolean
    abstract val oldValue: T?
    abstract val newValue: T?
    abstract val removedValues: Iterable<T?>?
    abstract val addedValues: Iterable<T?>?

    /** The removed values, each with its text. */
    abstract val removedPresentation: List<NamedValue<*>?>

    /** The added values, each with its text. */
    abstract val addedPresentation: List<NamedValue<*>?>

    /** "name: old→new" for single values, "name: -removed +added" for multiple ones. */
    override val presentation: String
        get() = if (isMultiValue) {
            val minuses = removedPresentation.mapNotNull { it?.name }.map { "-$it" }
            val pluses = addedPresentation.mapNotNull { it?.name }.map { "+$it" }
            "$name: " + (minuses + pluses).joinToString(" ")
        } else {
            "$name: $oldValue\u2192$newValue"
        }
}

/** An adapter over links to entities of one type added to or removed from the issue. */
abstract class EntityAssociationEventAdapter<E : XdEntity>(event: Event, val entityType: XdEntityType<E>) :
    AbstractEventNotificationAdapter<E>(event) {

    /** The text shown for a linked entity. */
    protected abstract fun getEntityPresentation(entity: E): String?

    override val isMultiValue: Boolean
        get() = true

    override val oldValue: E?
        get() = null

    override val newValue: E?
        get() = null

    override val removedValues: Iterable<E?>?
        get() = event.removedLinks.asQuery(entityType).toList()

    override val addedValues: Iterable<E?>?
        get() = event.addedLinks.asQuery(entityType).toList()

    override val removedPresentation: List<NamedValue<*>?>
        get() = (removedValues ?: emptyList()).filterNotNull().map { NamedValue(it.entity, getEntityPresentation(it)) }

    override val addedPresentation: List<NamedValue<*>?>
        get() = (addedValues ?: emptyList()).filterNotNull().map { NamedValue(it.entity, getEntityPresentation(it)) }
}

/** A value with the text shown for it. */
open class NamedValue<T>(val value: T, val name: String?) {
    override fun toString(): String = name ?: value.toString()
}

/** A value with its text and the raw value it sorts by. */
open class NamedComparableValue<T>(value: T, name: String?, val rawValue: Comparable<*>?) : NamedValue<T>(value, name)

/** Makes the notification adapter for the events of one category. */
interface EventNotificationMapper {
    val category: EventCategory

    /** The adapter of [event], or null when the event is not shown in notifications. */
    fun createAdapter(event: Event): EventNotificationAdapter?

    /** The watch rule types the event matches, as a bit mask; null when it matches none. */
    fun getMask(event: Event): Int?
}
