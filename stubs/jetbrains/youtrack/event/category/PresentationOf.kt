// Stand-in for the host application: how an event shows a custom field value (the plain function form).
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.Event
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype

fun getPresentation(event: Event, prototype: XdAbstractCustomFieldPrototype, value: Any?): String =
    event.getPresentation(prototype, value)
