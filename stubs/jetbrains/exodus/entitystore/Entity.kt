// Stand-in for the host application: the entity store's entity, id and iterable types.
package jetbrains.exodus.entitystore

/**
 * Id of a stored entity: the entity type's number and the entity's number within its type (from 0).
 * Written as "typeId-localId".
 */
interface EntityId : Comparable<EntityId> {
    val typeId: Int
    val localId: Long

    override fun compareTo(other: EntityId): Int =
        if (typeId != other.typeId) typeId.compareTo(other.typeId) else localId.compareTo(other.localId)
}

class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun equals(other: Any?) = other is EntityId && other.typeId == typeId && other.localId == localId
    override fun hashCode() = typeId * 31 + localId.hashCode()
    override fun toString() = "$typeId-$localId"

    companion object {
        fun parse(id: String): EntityId {
            val dash = id.indexOf('-')
            require(dash > 0) { "Invalid entity id: $id" }
            return PersistentEntityId(id.substring(0, dash).toInt(), id.substring(dash + 1).toLong())
        }
    }
}

/**
 * An entity: named properties (comparable values), named blobs (strings) and named links to other entities.
 * Its type and id read both as properties and as getters.
 */
abstract class Entity : Comparable<Entity> {
    abstract fun getType(): String
    abstract fun getId(): EntityId

    val type: String
        @JvmName("typeValue") get() = getType()
    val id: EntityId
        @JvmName("idValue") get() = getId()

    open fun toIdString(): String = getId().toString()

    abstract fun getProperty(propertyName: String): Comparable<*>?
    abstract fun setProperty(propertyName: String, value: Comparable<*>): Boolean
    abstract fun deleteProperty(propertyName: String): Boolean
    abstract fun getPropertyNames(): List<String>

    abstract fun getBlobString(blobName: String): String?
    abstract fun setBlobString(blobName: String, blobString: String)
    abstract fun deleteBlob(blobName: String): Boolean
    abstract fun getBlobNames(): List<String>

    abstract fun getLink(linkName: String): Entity?
    abstract fun setLink(linkName: String, target: Entity?): Boolean
    abstract fun addLink(linkName: String, target: Entity): Boolean
    abstract fun deleteLink(linkName: String, target: Entity): Boolean
    abstract fun deleteLinks(linkName: String)
    abstract fun getLinks(linkName: String): EntityIterable
    abstract fun getLinkNames(): List<String>

    abstract fun delete(): Boolean

    override fun compareTo(other: Entity): Int = getId().compareTo(other.getId())
    override fun equals(other: Any?) = other is Entity && other.getId() == getId()
    override fun hashCode() = getId().hashCode()
}

/**
 * A lazily evaluated sequence of entities; evaluated again on each iteration.
 */
interface EntityIterable : Iterable<Entity> {
    fun size(): Long = count().toLong()
    fun count(): Long = iterator().asSequence().count().toLong()
    val isEmpty: Boolean get() = !iterator().hasNext()
    val first: Entity? get() = iterator().let { if (it.hasNext()) it.next() else null }
    val last: Entity? get() = lastOrNull()
    fun contains(entity: Entity): Boolean = any { it == entity }

    /** The same entities in the opposite order. */
    fun reverse(): EntityIterable {
        val source = this
        return of { source.toList().asReversed().asSequence() }
    }

    companion object {
        fun of(source: () -> Sequence<Entity>): EntityIterable = object : EntityIterable {
            override fun iterator(): Iterator<Entity> = source().iterator()
        }

        val EMPTY: EntityIterable = of { emptySequence() }
    }
}

class EntityRemovedInDatabaseException(val entityType: String, val entityId: EntityId) :
    RuntimeException("Entity $entityType[$entityId] was removed")

/**
 * The persistent store behind the transient layer; knows the number of each entity type.
 */
interface PersistentEntityStore {
    fun getEntityTypeId(entityType: String): Int
    fun getEntityType(entityTypeId: Int): String
}
