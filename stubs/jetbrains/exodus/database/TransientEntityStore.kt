// Stand-in for the host application: the transient (session) layer of the entity store.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStore

abstract class TransientEntity : Entity() {
    abstract val isNew: Boolean
    abstract val isRemoved: Boolean
    abstract val store: TransientEntityStore

    /** Whether the property, blob or link [name] differs from its value at the start of the current transaction. */
    abstract fun hasChanges(name: String): Boolean

    /** Whether anything of this entity changed in the current transaction. */
    abstract fun hasChanges(): Boolean
}

/** Cancels long queries; the in-memory store never needs to. */
interface QueryCancellingPolicy

interface TransientStoreSession {
    val store: TransientEntityStore
    val isReadonly: Boolean

    fun newEntity(entityType: String): TransientEntity
    fun getEntity(id: EntityId): TransientEntity
    fun toEntityId(representation: String): EntityId
    fun getAll(entityType: String): EntityIterable
    fun findIds(entityType: String, minValue: Long, maxValue: Long): EntityIterable
    fun find(entityType: String, propertyName: String, value: Comparable<*>): EntityIterable

    /** Undoes every change made in this session so far. */
    fun revert()
}

interface TransientEntityStore {
    val persistentStore: PersistentEntityStore
    val threadSession: TransientStoreSession?

    /**
     * Runs [block] in a transaction of this store: joins the thread's current one, or starts a new one
     * ([isNew] always starts a new one). A new transaction commits when the block returns and is rolled
     * back when it throws.
     */
    fun <T> transactional(readonly: Boolean = false, queryCancellingPolicy: QueryCancellingPolicy? = null,
                          isNew: Boolean = false, block: (TransientStoreSession) -> T): T
}

/** Extension form of [TransientEntityStore.transactional] for callers that import it. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T> TransientEntityStore.transactional(readonly: Boolean = false, queryCancellingPolicy: QueryCancellingPolicy? = null,
                                           isNew: Boolean = false, block: (TransientStoreSession) -> T): T =
    transactional(readonly, queryCancellingPolicy, isNew, block)
