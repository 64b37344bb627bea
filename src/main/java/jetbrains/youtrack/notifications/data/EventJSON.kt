/*
 * Read-only view of one event adapter, exposing its name, target id, category and its added and
 * removed presentations, which are converted to Value objects on each access.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.Value
import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter

class EventJSON(private val adapter: AbstractEventNotificationAdapter<*>) {
    val name: String
        get() = adapter.name

    val entityId: String
        get() = adapter.event.target.id.toString()

    val multiValue: Boolean
        get() = adapter.isMultiValue

    /**
     * Null entries stay null at their position; non-null ones go through the asValue extension
     * from PersistentNotificationDataSerializer, the same as in removedValues.
     */
    val addedValues: List<Value?>
        get() = adapter.addedPresentation.map { it?.let { with(PersistentNotificationDataSerializer) { it.asValue } } }

    val removedValues: List<Value?>
        get() = adapter.removedPresentation.map { it?.let { with(PersistentNotificationDataSerializer) { it.asValue } } }

    val category: String
        get() = adapter.category
}
