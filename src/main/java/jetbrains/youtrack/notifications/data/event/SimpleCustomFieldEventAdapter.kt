/*
 * Formats a scalar custom-field change through the field prototype: the heading is the prototype's
 * presentation, and both values go through getPresentation with the event and prototype. Because
 * name, oldValue and newValue are overridden, the inherited presentation string is built from
 * these formatted forms.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NamedComparableValue
import jetbrains.youtrack.api.notifications.NamedValue
import jetbrains.youtrack.event.category.getPresentation

class SimpleCustomFieldEventAdapter(
    event: Event,
    private val prototype: XdAbstractCustomFieldPrototype
) : PropertyEventAdapter(event) {

    override val name: String
        get() = prototype.presentation

    override val oldValue: String
        get() = getFieldValuePresentation(event.oldPropertyValue)

    override val newValue: String
        get() = getFieldValuePresentation(event.newPropertyValue)

    private fun getFieldValuePresentation(value: Any?): String {
        return getPresentation(event, prototype, value)
    }

    override val removedPresentation: List<NamedValue<Entity?>?>
        get() {
            // The raw old value must be Comparable or null, or the cast throws; it is kept beside
            // its formatted text and tied to the prototype's entity.
            val value = event.oldPropertyValue as Comparable<*>?
            return listOf(NamedComparableValue(prototype.entity, getFieldValuePresentation(value), value))
        }

    override val addedPresentation: List<NamedValue<Entity?>?>
        get() {
            val value = event.newPropertyValue as Comparable<*>?
            return listOf(NamedComparableValue(prototype.entity, getFieldValuePresentation(value), value))
        }

}
