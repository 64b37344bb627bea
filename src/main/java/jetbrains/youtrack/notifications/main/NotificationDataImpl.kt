/*
 * Holds notification data in a private hash map keyed by property name. Both set operators pass
 * non-null values through fromXdEntity and store null as is, and get reads the value back with an
 * unchecked cast.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.gaprest.db.util.fromXdEntity

open class NotificationDataImpl : NotificationData {

    private val root: MutableMap<String, Any?> = hashMapOf()

    /**
     * Always null here; because it is open, a subclass may override it to supply an issue entity.
     */
    open val ctxIssue: Entity? get() = null

    override val rootMap: Map<String, *> get() = root

    override operator fun <T> set(key: NotificationDataProperty<T>, resource: T?) {
        root[key.name] = if (resource != null) fromXdEntity(resource) else null
    }

    override operator fun set(key: String, value: Any?) {
        root[key] = if (value != null) fromXdEntity(value) else null
    }

    override operator fun <T> get(key: NotificationDataProperty<T>): T? {
        return root[key.name] as T?
    }
}
