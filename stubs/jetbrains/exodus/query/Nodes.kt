// Stand-in for the host application: query tree nodes, each evaluated against a stored entity.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

/**
 * A query condition. `matches` tells whether an entity satisfies it.
 */
abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

/** Always true or always false (a condition already decided, e.g. inside a per-entity filter). */
class ConstantNode(val value: Boolean) : NodeBase() {
    override fun matches(entity: Entity) = value
    override fun toString() = value.toString()
}

/** Property [name] lies within [min]..[max], both ends included. */
class PropertyRange(val name: String, val min: Comparable<*>, val max: Comparable<*>) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val v = entity.getProperty(name) ?: return false
        return compareValuesLoosely(v, min) >= 0 && compareValuesLoosely(v, max) <= 0
    }

    override fun toString() = "$name in [$min..$max]"
}

/** The link [name] points to at least one entity. */
class LinkNotNull(val name: String) : NodeBase() {
    override fun matches(entity: Entity) = !entity.getLinks(name).isEmpty
    override fun toString() = "$name != null"
}

/** The link [name] points to [target]. */
class LinkEqual(val name: String, val target: Entity?) : NodeBase() {
    override fun matches(entity: Entity) =
        if (target == null) entity.getLinks(name).isEmpty else entity.getLinks(name).contains(target)
}

class And(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
    override fun toString() = "($left and $right)"
}

/** A condition given as a plain predicate on the entity. */
class PredicateNode(val predicate: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = predicate(entity)
}

@Suppress("UNCHECKED_CAST")
internal fun compareValuesLoosely(a: Comparable<*>, b: Comparable<*>): Int = when {
    a is Number && b is Number -> if (a is Double || b is Double || a is Float || b is Float)
        a.toDouble().compareTo(b.toDouble()) else a.toLong().compareTo(b.toLong())
    else -> (a as Comparable<Any>).compareTo(b)
}
