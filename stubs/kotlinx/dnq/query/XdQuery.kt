// Stand-in for the host application: queries over stored entities, evaluated as filters when iterated.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.And
import jetbrains.exodus.query.ConstantNode
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PredicateNode
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** A lazily evaluated set of entities of one type; evaluated afresh each time it is read. */
interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<out T>
    val entityIterable: EntityIterable
}

/** The entities on the other side of a to-many link; changing it changes the link. */
interface XdMutableQuery<T : XdEntity> : XdQuery<T> {
    fun add(entity: T)
    fun remove(entity: T)
    fun clear()
}

/**
 * Every query here is a filter over a scan of all entities of the type, read again on each
 * iteration, while Xodus-DNQ evaluates queries in the database engine.
 */
class XdQueryImpl<T : XdEntity>(override val entityType: XdEntityType<out T>, private val source: () -> Sequence<Entity>) : XdQuery<T> {
    override val entityIterable: EntityIterable = EntityIterable.of(source)
    override fun toString() = "query of $entityType"
}

class XdLinkQuery<T : XdEntity>(val owner: Entity, val linkName: String, override val entityType: XdEntityType<T>) : XdMutableQuery<T> {
    override val entityIterable: EntityIterable get() = owner.getLinks(linkName)
    override fun add(entity: T) {
        owner.addLink(linkName, entity.entity)
    }

    override fun remove(entity: T) {
        owner.deleteLink(linkName, entity.entity)
    }

    override fun clear() {
        owner.deleteLinks(linkName)
    }

    override fun toString() = "$owner.$linkName"
}

private fun <T : XdEntity> XdQuery<T>.derive(transform: (Sequence<Entity>) -> Sequence<Entity>): XdQuery<T> {
    val base = this
    return XdQueryImpl(entityType) { transform(base.entityIterable.asSequence()) }
}

// ---- conditions -------------------------------------------------------------------------------

/**
 * Keeps the entities for which [clause] holds. The clause is called with each entity and builds its
 * condition from the entity's values (`it.x eq y`) or from property references (`T::x eq y`), with the
 * comparisons of [FilteringContext].
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> NodeBase): XdQuery<T> {
    val type = entityType
    // The clause runs once for each stored entity, and the comparisons of FilteringContext give a
    // fixed true or false for that entity. In Xodus-DNQ the clause runs once to build a query that
    // the database then evaluates, so side effects or other logic inside a clause behave
    // differently here.
    return derive { s -> s.filter { e -> FilteringContext.clause(type.wrap(e)).matches(e) } }
}

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> NodeBase): XdQuery<T> = all().filter(clause)

/** The comparisons a filter condition is written with. */
object FilteringContext {
    infix fun <T : Comparable<T>> T?.eq(value: T?): NodeBase = ConstantNode(valueEquals(this, value))
    infix fun <T : XdEntity> T?.eq(value: T?): NodeBase = ConstantNode(this == value)
    infix fun <T : Comparable<T>> T?.ne(value: T?): NodeBase = ConstantNode(!valueEquals(this, value))
    infix fun <T : XdEntity> T?.ne(value: T?): NodeBase = ConstantNode(this != value)
    infix fun <T : Comparable<T>> T?.lt(value: T): NodeBase = ConstantNode(this != null && this < value)
    infix fun <T : Comparable<T>> T?.le(value: T): NodeBase = ConstantNode(this != null && this <= value)
    infix fun <T : Comparable<T>> T?.gt(value: T): NodeBase = ConstantNode(this != null && this > value)
    infix fun <T : Comparable<T>> T?.ge(value: T): NodeBase = ConstantNode(this != null && this >= value)
    infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)
}

/** Keeps the entities matching [node]. */
fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { s -> s.filter { node.matches(it) } }

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

infix fun <T : Comparable<T>> T?.eq(value: T?): NodeBase = ConstantNode(valueEquals(this, value))
infix fun <T : XdEntity> T?.eq(value: T?): NodeBase = ConstantNode(this == value)
infix fun <T : Comparable<T>> T?.ne(value: T?): NodeBase = ConstantNode(!valueEquals(this, value))
infix fun <T : XdEntity> T?.ne(value: T?): NodeBase = ConstantNode(this != value)
infix fun <T : Comparable<T>> T?.lt(value: T): NodeBase = ConstantNode(this != null && this < value)
infix fun <T : Comparable<T>> T?.le(value: T): NodeBase = ConstantNode(this != null && this <= value)
infix fun <T : Comparable<T>> T?.gt(value: T): NodeBase = ConstantNode(this != null && this > value)
infix fun <T : Comparable<T>> T?.ge(value: T): NodeBase = ConstantNode(this != null && this >= value)

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T): NodeBase = propertyNode(this) { valueEquals(it, value) }
infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T): NodeBase = propertyNode(this) { !valueEquals(it, value) }
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.lt(value: T): NodeBase = propertyNode(this) { @Suppress("UNCHECKED_CAST") (it != null && (it as T) < value) }
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.le(value: T): NodeBase = propertyNode(this) { @Suppress("UNCHECKED_CAST") (it != null && (it as T) <= value) }
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.gt(value: T): NodeBase = propertyNode(this) { @Suppress("UNCHECKED_CAST") (it != null && (it as T) > value) }
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.ge(value: T): NodeBase = propertyNode(this) { @Suppress("UNCHECKED_CAST") (it != null && (it as T) >= value) }

infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)

private fun valueEquals(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> a.toDouble() == b.toDouble()
    else -> a == b
}

/**
 * A condition on a property read from the typed entity. An entity whose class does not have the property
 * is matched by the stored value of that name (properties and links are stored under their Kotlin names).
 */
private fun <R : XdEntity, T> propertyNode(property: KProperty1<R, T>, test: (Any?) -> Boolean): NodeBase {
    val owner = property.parameters.firstOrNull()?.type?.classifier as? KClass<*>
    return PredicateNode { e ->
        val xd: XdEntity? = kotlinx.dnq.XdModel[e.type]?.wrap(e)
        if (xd != null && owner != null && owner.isInstance(xd)) {
            @Suppress("UNCHECKED_CAST")
            val v = property.get(xd as R)
            if (v is XdQuery<*>) v.entityIterable.any { test(kotlinx.dnq.XdModel.toXd(it)) } else test(v)
        } else {
            val link = e.getLinks(property.name).toList()
            when {
                link.isNotEmpty() -> link.any { test(kotlinx.dnq.XdModel.toXd(it)) }
                else -> test(e.getProperty(property.name) ?: e.getBlobString(property.name))
            }
        }
    }
}

// ---- reading ----------------------------------------------------------------------------------

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> {
    val type = entityType
    return entityIterable.asSequence().map { type.wrap(it) }
}

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = Iterable { asSequence().iterator() }
operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.first(): T = firstOrNull() ?: throw NoSuchElementException("Query is empty")
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
fun <T : XdEntity> XdQuery<T>.firstOrNull(clause: FilteringContext.(T) -> NodeBase): T? = filter(clause).firstOrNull()
fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()
fun <T : XdEntity> XdQuery<T>.lastOrNull(): T? = asSequence().lastOrNull()
fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.asSequence().count()
fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = entityIterable.isEmpty
fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = !entityIterable.isEmpty
val <T : XdEntity> XdQuery<T>.isEmpty: Boolean @JvmName("isEmptyValue") get() = entityIterable.isEmpty
val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean @JvmName("isNotEmptyValue") get() = !entityIterable.isEmpty
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entityIterable.contains(entity.entity)

fun <T : XdEntity> XdEntityType<T>.asSequence(): Sequence<T> = all().asSequence()
fun <T : XdEntity> XdEntityType<T>.toList(): List<T> = all().toList()
fun <T : XdEntity> XdEntityType<T>.firstOrNull(): T? = all().firstOrNull()
fun <T : XdEntity> XdEntityType<T>.size(): Int = all().size()
fun <T : XdEntity> XdEntityType<T>.isEmpty(): Boolean = all().isEmpty()
fun <T : XdEntity> XdEntityType<T>.isNotEmpty(): Boolean = all().isNotEmpty()

// ---- shaping ----------------------------------------------------------------------------------

fun <T : XdEntity> XdQuery<T>.distinct(): XdQuery<T> = derive { it.distinct() }
fun <T : XdEntity> XdQuery<T>.reversed(): XdQuery<T> = derive { it.toList().asReversed().asSequence() }

/** Orders by [property]: ascending when [asc], nulls first. */
fun <T : XdEntity, V : Comparable<*>?> XdQuery<T>.sortedBy(property: KProperty1<T, V>, asc: Boolean = true): XdQuery<T> {
    val type = entityType
    val comparator = Comparator<Entity> { a, b ->
        @Suppress("UNCHECKED_CAST")
        compareValues(property.get(type.wrap(a)) as Comparable<Any>?, property.get(type.wrap(b)) as Comparable<Any>?)
    }
    return derive { s -> s.sortedWith(if (asc) comparator else comparator.reversed()) }
}

/** Leaves out entities of [entityType] (and its subtypes). */
fun <T : XdEntity, S : XdEntity> XdQuery<T>.filterIsNotInstance(entityType: XdEntityType<S>): XdQuery<T> {
    val excluded = kotlinx.dnq.XdModel.subtypesOf(entityType.entityType).toSet()
    return derive { s -> s.filter { it.type !in excluded } }
}

// ---- building ---------------------------------------------------------------------------------

fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = XdQueryImpl(entityType) { emptySequence() }
@JvmName("emptyQueryOf")
fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = emptyQuery(this)

/** These entities as a query of [entityType]. */
fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> {
    val source = this
    return XdQueryImpl(entityType) { source.asSequence() }
}

fun <T : XdEntity> Sequence<T>.asQuery(entityType: XdEntityType<T>): XdQuery<T> {
    val source = this
    return XdQueryImpl(entityType) { source.map { it.entity } }
}

// ---- changing links ---------------------------------------------------------------------------

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Iterable<T>) = elements.forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Sequence<T>) = elements.forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: XdQuery<T>) = elements.toList().forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.removeAll(elements: Iterable<T>) = elements.toList().forEach { remove(it) }
fun <T : XdEntity> XdMutableQuery<T>.removeAll(elements: XdQuery<T>) = elements.toList().forEach { remove(it) }

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T : XdEntity> XdMutableQuery<T>.add(entity: T) = add(entity)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T : XdEntity> XdMutableQuery<T>.remove(entity: T) = remove(entity)
