/*
 * Read-through view of an issue field adapter for notification JSON. Each getter queries the
 * adapter on every access, and either color may be null.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationFieldAdapter

class FieldJSON(private val adapter: NotificationFieldAdapter) {
    val name: String get() = adapter.name
    val value: String get() = adapter.value
    val backgroundColor: String? get() = adapter.backgroundColor
    val foregroundColor: String? get() = adapter.foregroundColor
    val multiValue: Boolean get() = adapter.isMultiValue
}
