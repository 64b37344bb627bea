/*
 * Mixin for notification data properties whose values are database entities: each value is stored
 * as its id string and resolved back through the current transient session.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.SerializableNotificationDataProperty
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.session

interface EntityNotificationDataProperty : SerializableNotificationDataProperty<Entity, String> {
    /**
     * A null entity, or one without an id, serializes to null.
     */
    override fun serialize(value: Entity?): String? {
        return value?.id?.toString()
    }

    override fun deserialize(value: String?): Entity? {

        // Null input yields null. Otherwise the id string is parsed and loaded in the current
        // session, so a session must be active.
        if (value != null) {
            val session = transientEntityStore.session
            return session.getEntity(session.toEntityId(value))
        }

        return null
    }
}
