/*
 * Handles text custom field changes as plain property changes, but takes the heading from the
 * field prototype and reports the fixed category TEXT_CUSTOM_FIELD.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.events.Event

class TextCustomFieldEventAdapter(
    event: Event,
    private val prototype: XdAbstractCustomFieldPrototype
) : PropertyEventAdapter(event) {

    override val category: String get() = CATEGORY_NAME

    override val name: String
        get() = prototype.presentation

    companion object {
        private const val CATEGORY_NAME = "TEXT_CUSTOM_FIELD"
    }
}
