// Stand-in for the host application: how an event shows a custom field value.
package jetbrains.youtrack.event.category

import jetbrains.charisma.customfields.persistence.FieldValueRenderer
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.events.Event

/** The text of [value] of the field [prototype] as shown for this event. */
fun Event.getPresentation(prototype: XdAbstractCustomFieldPrototype, value: Any?): String =
    FieldValueRenderer().getPresentation(value)
