/*
 * Read-only pass-through of a NotificationFieldAdapter's name, value, colors, multi-value flag and
 * type, reading the adapter on each access; both colors may be null.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.NotificationFieldAdapter

class FieldJSON(private val adapter: NotificationFieldAdapter) {
    val name: String
        get() = adapter.name

    val value: String
        get() = adapter.value

    val backgroundColor: String?
        get() = adapter.backgroundColor

    val foregroundColor: String?
        get() = adapter.foregroundColor

    val multiValue: Boolean
        get() = adapter.isMultiValue

    val type: String
        get() = adapter.type

}
