/*
 * Wraps one event adapter for serialization. Every property is read from the adapter again on each
 * access.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.event.adapter.AbstractEventNotificationAdapter

class EventJSON(private val adapter: AbstractEventNotificationAdapter<*>) {
    val name: String? get() = adapter.name
    val entityId: String get() = adapter.event.target.id.toString()
    val multiValue: Boolean get() = adapter.isMultiValue
    /**
     * Null presentation entries stay null, so list positions match the adapter's list. Non-null
     * entries are converted by PersistentNotificationDataSerializer.getAsValue, as are those in
     * removedValues.
     */
    val addedValues: List<Value?> get() = adapter.addedPresentation.map { it?.let { v -> PersistentNotificationDataSerializer.getAsValue(v) } }
    val removedValues: List<Value?> get() = adapter.removedPresentation.map { it?.let { v -> PersistentNotificationDataSerializer.getAsValue(v) } }
    val category: String get() = adapter.category
}
