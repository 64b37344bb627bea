// Stand-in for the host application: access to the entity store and its current transaction.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdModel

object DnqUtils {
    @JvmStatic
    fun getTransientStore(): TransientEntityStore = InMemoryEntityStore.default

    /** The transaction running on this thread; fails when there is none. */
    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession =
        InMemoryEntityStore.default.threadSession ?: throw IllegalStateException("No transaction on this thread")

    /** Whether [entity] is of the entity type [entityType] or of one of its subtypes. */
    @JvmStatic
    fun _instanceOf(entity: Entity?, entityType: String): Boolean =
        entity != null && (entity.type == entityType || entity.type in XdModel.subtypesOf(entityType))
}
