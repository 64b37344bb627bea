// Stand-in for the host application: typed wrappers over stored entities and their entity types.
package kotlinx.dnq

import jetbrains.exodus.database.EntityChange
import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.exodus.database.StoreCommitHook
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * A typed view of a stored entity. Two wrappers are equal when they wrap the same entity.
 */
abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.toIdString()
    val isNew: Boolean get() = (entity as? TransientEntity)?.isNew ?: false
    val isRemoved: Boolean get() = (entity as? TransientEntity)?.isRemoved ?: false

    open fun delete() {
        entity.delete()
    }

    /** Called when the transaction that changed this entity commits, before the listeners run. */
    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}[${entity.toIdString()}]"
}

/** The store an entity type lives in. */
interface XdStoreContainer {
    val store: TransientEntityStore get() = InMemoryEntityStore.default
}

/**
 * The type of entities of class [T], named [entityType] in the store. Declared as the companion of the class.
 */
abstract class XdEntityType<T : XdEntity>(val entityType: String, val storeContainer: XdStoreContainer? = null) {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<T> by lazy {
        (javaClass.enclosingClass ?: throw IllegalStateException("$entityType must be declared as a companion object")) as Class<T>
    }

    val isAbstract: Boolean get() = Modifier.isAbstract(entityClass.modifiers)

    private val constructor by lazy { entityClass.getConstructor(Entity::class.java) }

    init {
        XdModel.register(this)
    }

    val store: InMemoryEntityStore
        get() = (storeContainer?.store ?: InMemoryEntityStore.default) as InMemoryEntityStore

    /** Wraps a stored entity of this type (or of a subtype: then into the subtype's class). */
    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T {
        if (entity.type != entityType) {
            val actual = XdModel[entity.type]
            if (actual != null && entityClass.isAssignableFrom(actual.entityClass)) return actual.wrap(entity) as T
        }
        if (isAbstract) throw IllegalArgumentException("$entity is not of a concrete subtype of $entityType")
        return constructor.newInstance(entity)
    }

    /** Creates a new entity of this type in the current transaction; [init] fills it. */
    open fun new(init: T.() -> Unit = {}): T {
        if (isAbstract) throw IllegalStateException("Entity type $entityType is abstract")
        val session = store.threadSession ?: throw IllegalStateException("New $entityType outside a transaction")
        val xd = wrap(session.newEntity(entityType))
        xd.init()
        return xd
    }

    /** Every stored entity of this type and its subtypes, in creation order per type. */
    fun all(): kotlinx.dnq.query.XdQuery<T> = kotlinx.dnq.query.XdQueryImpl(this) { store.getAll(entityType).asSequence() }

    override fun toString() = entityType
}

/** An entity type whose entities are created and kept by the host itself. */
abstract class XdNaturalEntityType<T : XdEntity>(entityType: String, storeContainer: XdStoreContainer? = null) :
    XdEntityType<T>(entityType, storeContainer) {
    /** Properties that together identify at most one entity. */
    open val compositeIndices: List<List<kotlin.reflect.KProperty1<T, *>>> get() = emptyList()
}

/**
 * The registry of entity types: wraps entities into the classes of their types and tells the store which
 * types a query over a type covers.
 */
object XdModel {
    private val types = ConcurrentHashMap<String, XdEntityType<*>>()

    init {
        InMemoryEntityStore.default.subtypes = { name -> subtypesOf(name) }
        InMemoryEntityStore.default.hooks.add(BeforeFlushHook)
    }

    fun register(type: XdEntityType<*>) {
        types[type.entityType] = type
    }

    operator fun get(entityType: String): XdEntityType<*>? = types[entityType]

    fun subtypesOf(entityType: String): Collection<String> {
        val type = types[entityType] ?: return listOf(entityType)
        val base = type.entityClass
        return types.values.filter { base.isAssignableFrom(it.entityClass) }.map { it.entityType }
    }

    /** Wraps [entity] into the class of its type. */
    fun toXd(entity: Entity): XdEntity {
        val type = types[entity.type] ?: throw IllegalStateException("Unknown entity type ${entity.type}")
        return type.wrap(entity)
    }

    /** Runs each changed entity's beforeFlush at commit. */
    private object BeforeFlushHook : StoreCommitHook {
        override val order: Int get() = -10

        override fun beforeCommit(session: TransientStoreSession, changes: List<EntityChange>) {
            changes.filter { !it.isRemoved }.forEach { change ->
                types[change.entity.type]?.wrap(change.entity)?.beforeFlush()
            }
        }
    }
}

/** Wraps a stored entity into the class of its type. */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.toXd(this) as T

/** Contributes extension properties (links, properties) to the host's entity types. */
interface XdModelPlugin {
    val typeExtensions: List<kotlin.reflect.KProperty1<out XdEntity, *>> get() = emptyList()
}

/** The current transaction of the store. */
val TransientEntityStore.session: TransientStoreSession
    get() = threadSession ?: throw IllegalStateException("No transaction on this thread")
