// Stand-in for the host application: the entity store itself, kept in memory.
package jetbrains.exodus.database

import jetbrains.exodus.database.exceptions.EntityRemovedException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentEntityStore
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock

/** What happens to linked entities when an entity is deleted. */
class LinkPolicy(val cascadeOnDelete: Boolean, val cascadeOnTargetDelete: Boolean)

/** Hooks the typed layer and the listeners plug into the commit. */
interface StoreCommitHook {
    /** Hooks run in ascending order. */
    val order: Int get() = 0

    /** Called inside the committing transaction for each round of changes; may change entities further. */
    fun beforeCommit(session: TransientStoreSession, changes: List<EntityChange>) {}

    /** Called after the transaction committed, outside it. */
    fun afterCommit(store: TransientEntityStore, changes: List<EntityChange>) {}
}

/** The values an entity held at some moment. */
class EntityState(
    val props: Map<String, Comparable<*>>,
    val blobs: Map<String, String>,
    val links: Map<String, List<Entity>>
)

/** The change of one entity in a transaction: its state before ([original], null for a new entity). */
class EntityChange internal constructor(val entity: InMemoryEntity, val original: EntityState?) {
    val isNew: Boolean get() = original == null
    val isRemoved: Boolean get() = entity.removedFlag

    /** The entity as it was when the transaction started (the entity itself for a new one). */
    val oldEntity: TransientEntity by lazy { if (original == null) entity else SnapshotEntity(entity, original) }

    fun hasChanges(name: String): Boolean {
        val o = original ?: return entity.props.containsKey(name) || entity.blobs.containsKey(name) ||
                entity.links[name]?.isNotEmpty() == true
        return o.props[name] != entity.props[name] || o.blobs[name] != entity.blobs[name] ||
                (o.links[name] ?: emptyList()) != (entity.links[name]?.toList() ?: emptyList<Entity>())
    }

    fun hasChanges(): Boolean {
        val o = original ?: return true
        if (entity.removedFlag) return true
        val names = o.props.keys + o.blobs.keys + o.links.keys + entity.props.keys + entity.blobs.keys + entity.links.keys
        return names.any { hasChanges(it) }
    }
}

/**
 * Keeps every entity only in memory, so nothing outlives the process, unlike the Xodus persistent
 * store, which writes to its database on disk. One lock is held through each whole transaction, so
 * transactions run one at a time here, where Xodus lets them run concurrently, each on its own
 * snapshot.
 */
class InMemoryEntityStore : TransientEntityStore, PersistentEntityStore {
    companion object {
        /** The store the host runs on. */
        val default = InMemoryEntityStore()
    }

    val lock = ReentrantLock()
    private val typeIds = LinkedHashMap<String, Int>()
    private val entities = HashMap<String, TreeMap<Long, InMemoryEntity>>()
    private val nextLocalId = HashMap<String, Long>()
    private val linkPolicies = HashMap<Pair<String, String>, LinkPolicy>()
    private val sessions = ThreadLocal<InMemorySession?>()
    val hooks = mutableListOf<StoreCommitHook>()

    /** Entity types a query over a type also covers (the type and its subtypes); set by the typed layer. */
    @Volatile
    var subtypes: (String) -> Collection<String> = { listOf(it) }

    override val persistentStore: PersistentEntityStore get() = this
    override val threadSession: TransientStoreSession? get() = sessions.get()

    val currentSession: InMemorySession? get() = sessions.get()

    override fun getEntityTypeId(entityType: String): Int = locked { typeIds.getOrPut(entityType) { typeIds.size } }

    override fun getEntityType(entityTypeId: Int): String =
        locked { typeIds.entries.firstOrNull { it.value == entityTypeId }?.key ?: throw IllegalArgumentException("No entity type $entityTypeId") }

    fun registerLinkPolicy(entityType: String, linkName: String, policy: LinkPolicy) {
        locked { linkPolicies[entityType to linkName] = policy }
    }

    fun <T> locked(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    override fun <T> transactional(readonly: Boolean, queryCancellingPolicy: QueryCancellingPolicy?, isNew: Boolean,
                                   block: (TransientStoreSession) -> T): T {
        lock.lock()
        try {
            val outer = sessions.get()
            if (outer != null && !isNew) return block(outer)
            val session = InMemorySession(this, readonly)
            sessions.set(session)
            val committed: List<EntityChange>
            val result: T
            try {
                result = block(session)
                // This commit never meets a write conflict, because the lock keeps every other
                // transaction out until this one ends. Xodus can reject a commit that collides
                // with a concurrent one.
                committed = session.commit()
            } catch (t: Throwable) {
                session.revert()
                throw t
            } finally {
                sessions.set(outer)
            }
            if (committed.isNotEmpty()) hooks.sortedBy { it.order }.forEach { it.afterCommit(this, committed) }
            return result
        } finally {
            lock.unlock()
        }
    }

    internal fun sessionForWrite(): InMemorySession =
        sessions.get() ?: throw IllegalStateException("The entity store is changed outside a transaction")

    internal fun newEntity(entityType: String): InMemoryEntity {
        val session = sessionForWrite()
        val localId = nextLocalId[entityType] ?: 0L
        nextLocalId[entityType] = localId + 1
        val e = InMemoryEntity(this, entityType, PersistentEntityId(getEntityTypeId(entityType), localId))
        entities.getOrPut(entityType) { TreeMap() }[localId] = e
        session.registerNew(e)
        return e
    }

    internal fun forget(e: InMemoryEntity) {
        entities[e.type]?.remove(e.id.localId)
    }

    internal fun restore(e: InMemoryEntity) {
        entities.getOrPut(e.type) { TreeMap() }[e.id.localId] = e
    }

    fun getEntity(id: EntityId): InMemoryEntity = locked {
        val type = getEntityType(id.typeId)
        val e = entities[type]?.get(id.localId)
        if (e == null || e.removedFlag) throw EntityRemovedInDatabaseException(type, id)
        e
    }

    /** Live entities of the type and its subtypes, ordered by type and local id (a copy taken under the lock). */
    fun getAll(entityType: String): EntityIterable = EntityIterable.of {
        locked {
            subtypes(entityType).sortedBy { getEntityTypeId(it) }
                .flatMap { t -> entities[t]?.values?.filter { !it.removedFlag } ?: emptyList() }
        }.asSequence()
    }

    fun findIds(entityType: String, minValue: Long, maxValue: Long): EntityIterable = EntityIterable.of {
        locked {
            subtypes(entityType).sortedBy { getEntityTypeId(it) }.flatMap { t ->
                entities[t]?.subMap(minValue, true, maxValue, true)?.values?.filter { !it.removedFlag } ?: emptyList()
            }
        }.asSequence()
    }

    private fun liveEntities(): List<InMemoryEntity> = entities.values.flatMap { m -> m.values.filter { !it.removedFlag } }

    internal fun delete(e: InMemoryEntity): Boolean {
        if (e.removedFlag) return false
        val session = sessionForWrite()
        session.beforeWrite(e)
        e.removedFlag = true
        for ((linkName, targets) in e.links.toList()) {
            if (linkPolicies[e.type to linkName]?.cascadeOnDelete == true) targets.toList().forEach { delete(it) }
        }
        for (x in liveEntities()) {
            for ((linkName, targets) in x.links.toList()) {
                if (e !in targets) continue
                if (linkPolicies[x.type to linkName]?.cascadeOnTargetDelete == true) {
                    delete(x)
                } else {
                    session.beforeWrite(x)
                    targets.remove(e)
                }
            }
        }
        return true
    }

    /** Drops every entity (for a fresh start, e.g. between tests). */
    fun clear() = locked {
        entities.clear()
        nextLocalId.clear()
    }
}

class InMemorySession internal constructor(override val store: InMemoryEntityStore, override val isReadonly: Boolean) :
    TransientStoreSession {
    internal val changes = LinkedHashMap<EntityId, EntityChange>()

    internal fun registerNew(e: InMemoryEntity) {
        changes[e.id] = EntityChange(e, null)
    }

    internal fun beforeWrite(e: InMemoryEntity) {
        if (e.removedFlag) throw EntityRemovedException(e)
        changes.getOrPut(e.id) { EntityChange(e, e.snapshot()) }
    }

    fun changeOf(id: EntityId): EntityChange? = changes[id]

    override fun newEntity(entityType: String): TransientEntity = store.newEntity(entityType)
    override fun getEntity(id: EntityId): TransientEntity = store.getEntity(id)
    override fun toEntityId(representation: String): EntityId = PersistentEntityId.parse(representation)
    override fun getAll(entityType: String): EntityIterable = store.getAll(entityType)
    override fun findIds(entityType: String, minValue: Long, maxValue: Long): EntityIterable =
        store.findIds(entityType, minValue, maxValue)

    override fun find(entityType: String, propertyName: String, value: Comparable<*>): EntityIterable =
        EntityIterable.of { store.getAll(entityType).asSequence().filter { it.getProperty(propertyName) == value } }

    override fun revert() {
        for (change in changes.values.reversed()) {
            val e = change.entity
            val o = change.original
            if (o == null) {
                e.removedFlag = true
                store.forget(e)
            } else {
                e.restoreFrom(o)
                if (e.removedFlag) {
                    e.removedFlag = false
                    store.restore(e)
                }
            }
        }
        changes.clear()
    }

    private val handled = HashSet<EntityId>()

    private fun runHooks() {
        for (round in 0 until 10) {
            val batch = changes.values.filter { it.entity.id !in handled }
            if (batch.isEmpty()) return
            batch.forEach { handled.add(it.entity.id) }
            store.hooks.sortedBy { it.order }.forEach { it.beforeCommit(this, batch) }
        }
    }

    internal fun commit(): List<EntityChange> {
        runHooks()
        val done = changes.values.filter { it.hasChanges() && !(it.isNew && it.isRemoved) }
        for (change in changes.values) {
            if (change.isRemoved) store.forget(change.entity)
        }
        changes.clear()
        handled.clear()
        return done
    }
}

/** A stored entity; its values live in memory and change only inside a transaction. */
class InMemoryEntity internal constructor(override val store: InMemoryEntityStore, private val entityType: String, private val entityId: EntityId) :
    TransientEntity() {
    override fun getType() = entityType
    override fun getId() = entityId

    internal val props = HashMap<String, Comparable<*>>()
    internal val blobs = HashMap<String, String>()
    internal val links = LinkedHashMap<String, LinkedHashSet<InMemoryEntity>>()
    @Volatile
    internal var removedFlag = false

    override val isNew: Boolean get() = store.currentSession?.changeOf(id)?.isNew ?: false
    override val isRemoved: Boolean get() = removedFlag

    override fun hasChanges(name: String) = store.currentSession?.changeOf(id)?.hasChanges(name) ?: false
    override fun hasChanges() = store.currentSession?.changeOf(id)?.hasChanges() ?: false

    internal fun snapshot() = EntityState(HashMap(props), HashMap(blobs), links.mapValues { it.value.toList() })

    internal fun restoreFrom(s: EntityState) {
        props.clear(); props.putAll(s.props)
        blobs.clear(); blobs.putAll(s.blobs)
        links.clear()
        s.links.forEach { (k, v) -> links[k] = LinkedHashSet(v.map { it as InMemoryEntity }) }
    }

    private fun <T> write(block: () -> T): T = store.locked {
        store.sessionForWrite().beforeWrite(this)
        block()
    }

    private fun target(e: Entity): InMemoryEntity = when (e) {
        is InMemoryEntity -> e
        is SnapshotEntity -> e.live
        else -> throw IllegalArgumentException("Foreign entity $e")
    }

    override fun getProperty(propertyName: String): Comparable<*>? = store.locked { props[propertyName] }
    override fun setProperty(propertyName: String, value: Comparable<*>): Boolean = write { props.put(propertyName, value) != value }
    override fun deleteProperty(propertyName: String): Boolean = write { props.remove(propertyName) != null }
    override fun getPropertyNames(): List<String> = store.locked { props.keys.toList() }

    override fun getBlobString(blobName: String): String? = store.locked { blobs[blobName] }
    override fun setBlobString(blobName: String, blobString: String) = write { blobs[blobName] = blobString }
    override fun deleteBlob(blobName: String): Boolean = write { blobs.remove(blobName) != null }
    override fun getBlobNames(): List<String> = store.locked { blobs.keys.toList() }

    override fun getLink(linkName: String): Entity? = store.locked { links[linkName]?.firstOrNull { !it.removedFlag } }
    override fun setLink(linkName: String, target: Entity?): Boolean = write {
        val old = links[linkName]?.toList() ?: emptyList()
        if (target == null) {
            links.remove(linkName)
        } else {
            links[linkName] = linkedSetOf(target(target))
        }
        old != listOfNotNull(target)
    }

    override fun addLink(linkName: String, target: Entity): Boolean = write { links.getOrPut(linkName) { LinkedHashSet() }.add(target(target)) }
    override fun deleteLink(linkName: String, target: Entity): Boolean = write { links[linkName]?.remove(target(target)) ?: false }
    override fun deleteLinks(linkName: String) = write { links.remove(linkName); Unit }
    override fun getLinks(linkName: String): EntityIterable =
        EntityIterable.of { store.locked { links[linkName]?.filter { !it.removedFlag } ?: emptyList() }.asSequence() }

    override fun getLinkNames(): List<String> = store.locked { links.keys.toList() }

    override fun delete(): Boolean = store.locked { store.delete(this) }

    override fun toString() = "$type[$id]"
}

/** How an entity looked when the transaction began; read-only. */
class SnapshotEntity internal constructor(val live: InMemoryEntity, private val state: EntityState) : TransientEntity() {
    override fun getType() = live.type
    override fun getId() = live.id
    override val store: TransientEntityStore get() = live.store
    override val isNew: Boolean get() = false
    override val isRemoved: Boolean get() = false
    override fun hasChanges(name: String) = live.hasChanges(name)
    override fun hasChanges() = live.hasChanges()

    private fun readOnly(): Nothing = throw UnsupportedOperationException("The old state of $live is read-only")

    override fun getProperty(propertyName: String) = state.props[propertyName]
    override fun setProperty(propertyName: String, value: Comparable<*>): Boolean = readOnly()
    override fun deleteProperty(propertyName: String): Boolean = readOnly()
    override fun getPropertyNames() = state.props.keys.toList()
    override fun getBlobString(blobName: String) = state.blobs[blobName]
    override fun setBlobString(blobName: String, blobString: String) = readOnly()
    override fun deleteBlob(blobName: String): Boolean = readOnly()
    override fun getBlobNames() = state.blobs.keys.toList()
    override fun getLink(linkName: String) = state.links[linkName]?.firstOrNull()
    override fun setLink(linkName: String, target: Entity?): Boolean = readOnly()
    override fun addLink(linkName: String, target: Entity): Boolean = readOnly()
    override fun deleteLink(linkName: String, target: Entity): Boolean = readOnly()
    override fun deleteLinks(linkName: String) = readOnly()
    override fun getLinks(linkName: String): EntityIterable = EntityIterable.of { (state.links[linkName] ?: emptyList()).asSequence() }
    override fun getLinkNames() = state.links.keys.toList()
    override fun delete(): Boolean = readOnly()

    override fun toString() = "$type[$id] (old)"
}
