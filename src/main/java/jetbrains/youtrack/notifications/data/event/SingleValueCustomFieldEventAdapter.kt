/*
 * Reports a change to a single-value entity custom field. The first removed link is formatted as
 * the old value and the first added link as the new one, with the multi-value lists switched off.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event

class SingleValueCustomFieldEventAdapter(
    event: Event,
    prototype: XdAbstractCustomFieldPrototype
) : EntityCustomFieldEventAdapter(event, prototype) {

    override val oldValue: String
        get() = event.removedLinks.firstOrNull().let { linkChange: Entity? ->
            getFieldValuePresentation(linkChange)
        }


    override val newValue: String
        get() = event.addedLinks.firstOrNull().let { linkChange: Entity? ->
            getFieldValuePresentation(linkChange)
        }

    override val isMultiValue = false

    override val addedValues: Iterable<String?>? = null

    override val removedValues: Iterable<String?>? = null
}
