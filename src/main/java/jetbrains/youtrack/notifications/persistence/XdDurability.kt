/*
 * Holds persisted state for a restartable job, known by a title. restart checks read-only mode and
 * either logs a skip or calls doRestart. reset calls doReset and then logs the triggering action.
 * The helpers find the local id of an entity type's last entity, using -1 when there is none, and
 * format it as "typeId-localId".
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.notifications.ReadOnlyModeAware
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.lastOrNull
import mu.KLoggable
import mu.KLogger

abstract class XdDurability(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdDurability>("Durability", LegacyStoreContainer), KLoggable {

        const val NO_ENTITIES_ID = -1L

        override val logger: KLogger = logger()
    }

    abstract val title: String

    /**
     * Restarts the job unless read-only mode is active.
     */
    fun restart(till: Long) {
        if (ReadOnlyModeAware.shouldSkipJob()) {
            logger.info { "\$[$title:$till] skipped, read only mode activated" }
            return
        }
        doRestart(till)
    }

    abstract fun doRestart(till: Long)

    fun reset(action: String) {
        // The log line follows doReset, so it is written only if the reset returns normally.
        doReset()
        logger.info { "[$title] was reset due to $action" }
    }

    abstract fun doReset()

    // helper functions

    fun <T : XdEntity> XdEntityType<T>.toXdId(id: Long): String {
        // For a type with store id 3, an empty type gives "3-X" and a last local id of 42 gives
        // "3-42".
        return if (id == NO_ENTITIES_ID) {
            "${persistentEntityStore.getEntityTypeId(entityType)}-X"
        } else {
            "${persistentEntityStore.getEntityTypeId(entityType)}-$id"
        }
    }

    val <T : XdEntity> XdEntityType<T>.lastId: Long
        get() = lastOrNull?.entityId?.localId ?: NO_ENTITIES_ID

    val <T : XdEntity> XdEntityType<T>.lastOrNull: T?
        get() = all().lastOrNull()
}
