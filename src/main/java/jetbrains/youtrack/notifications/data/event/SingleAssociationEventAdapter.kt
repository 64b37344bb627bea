/*
 * Base for notifications about a change to a to-one link. The new value is the first added link
 * and the old value is the first removed link, each read as the given entity type and formatted by
 * the subclass's getValuePresentation. Every getter runs these queries again on each access.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter
import jetbrains.youtrack.api.notifications.NamedValue

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.firstOrNull

abstract class SingleAssociationEventAdapter<ValueToString : XdEntity>(
    event: Event,
    type: XdEntityType<out ValueToString>
) : AbstractEventNotificationAdapter<String>(event) {

    /**
     * Unchecked widening of the out-projected type so that asQuery can yield ValueToString
     * instances.
     */
    val type = type as XdEntityType<ValueToString>

    protected abstract fun getValuePresentation(value: ValueToString?): String?

    override val newValue: String? get() = getValuePresentation(doGetNewValue())

    override val oldValue: String? get() = getValuePresentation(doGetOldValue())

    override val removedValues: Iterable<String?>? = null

    override val addedValues: Iterable<String?>? = null

    override val presentation: String
        get() {
            val builder = StringBuilder()
            // Produces "name: old→new"; when no link was removed, the old side is whatever
            // getValuePresentation returns for null.
            builder.append(name).append(DELIMITER).append(oldValue).append(CHANGE).append(newValue)
            return builder.toString()
        }

    override val isMultiValue = false

    override val removedPresentation: List<NamedValue<Entity?>?>
        get() = getNamedValues(doGetOldValue())

    override val addedPresentation: List<NamedValue<Entity?>?>
        get() = getNamedValues(doGetNewValue())

    private fun doGetNewValue() = event.addedLinks.asQuery(type).firstOrNull()

    private fun doGetOldValue() = event.removedLinks.asQuery(type).firstOrNull()

    /**
     * Always returns a one-element list; with no link the element is null rather than the list
     * being empty.
     */
    private fun getNamedValues(value: ValueToString?): List<NamedValue<Entity?>?> {
        var namedValue: NamedValue<Entity?>? = null
        if (value != null) {
            namedValue = NamedValue(value.entity, getValuePresentation(value))
        }
        return listOf(namedValue)
    }

    companion object {
        private const val DELIMITER: String = ": "
        private const val CHANGE: String = "\u2192"
    }
}
