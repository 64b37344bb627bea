/*
 * Base adapter for custom fields whose values are entities. It builds notification text from a
 * prototype and the event's linked entities. The heading uses the prototype presentation as the
 * name. Each added or removed link is shown through the event's presentation for this prototype.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter
import jetbrains.youtrack.api.notifications.NamedValue
import jetbrains.youtrack.event.category.getPresentation

abstract class EntityCustomFieldEventAdapter(event: Event, val prototype: XdAbstractCustomFieldPrototype) : AbstractEventNotificationAdapter<String>(event) {
    override val name: String get() = prototype.presentation

    override val presentation: String
        get() = buildString {
                append(name).append(DELIMITER)
                // For multi-value fields, removed values come first with a minus and added ones
                // follow with a plus, joined by spaces. For example, removed [A] and added [B, C]
                // give "Tags: -A +B +C". A null list counts as empty.
                if (isMultiValue) {
                    val minuses: List<String> = this@EntityCustomFieldEventAdapter.removedValues?.map { "$MINUS$it" } ?: emptyList()
                    val pluses: List<String> = this@EntityCustomFieldEventAdapter.addedValues?.map { "$PLUS$it" } ?: emptyList()
                    append((minuses + pluses).joinToString(" "))
                } else {
                    // Single-value fields show the old and new value joined by an arrow, for
                    // example "State: Open→Fixed".
                    append(oldValue).append(CHANGE).append(newValue)
                }
            }

    override val removedPresentation: List<NamedValue<out Any?>>
        get() {
            return this.event.removedLinks.map { NamedValue<Entity?>(it, this.getFieldValuePresentation(it)) }
        }

    override val addedPresentation: List<NamedValue<out Any?>>
        get() {
            return this.event.addedLinks.map { NamedValue(it, this.getFieldValuePresentation(it)) }

        }

    protected fun getFieldValuePresentation(value: Entity?): String {
        return event.getPresentation(prototype, value)
    }

    companion object {
        private const val PLUS = "+"
        private const val MINUS = "-"
        private const val DELIMITER = ": "
        private const val CHANGE = "\u2192"
    }
}
