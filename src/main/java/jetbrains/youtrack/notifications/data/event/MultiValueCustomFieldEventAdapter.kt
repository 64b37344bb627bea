/*
 * Custom-field adapter that marks itself multi-value. It describes changes as lists of removed and
 * added values, each mapped through getFieldValuePresentation. The single old and new values are
 * always null.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.events.Event

class MultiValueCustomFieldEventAdapter(event: Event,
                                   prototype: XdAbstractCustomFieldPrototype)
    : EntityCustomFieldEventAdapter(event, prototype) {

    private val multiValue = true

    override val isMultiValue: Boolean get() = multiValue

    override val removedValues: Iterable<String>
        get() = event.removedLinks.map(this::getFieldValuePresentation)

    override val addedValues: Iterable<String>
        get() = event.addedLinks.map(this::getFieldValuePresentation)

    override val newValue: String? get() = null
    override val oldValue: String? get() = null
}
