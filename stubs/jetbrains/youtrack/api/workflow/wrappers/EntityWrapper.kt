// Stand-in for the host application: the workflow layer's access to entities by member name.
package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Component
import kotlin.reflect.KCallable
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/** An entity whose properties, links and methods are reached by name. */
interface EntityWrapper {
    val entity: Entity

    fun hasProperty(name: String): Boolean

    /** The value of the property or link [name]; entities come back wrapped, many of them as a [WorkflowSequence]. */
    operator fun get(name: String): Any?

    fun hasMethod(name: String): Boolean

    fun invoke(methodName: String): Any?

    fun invoke(methodName: String, arguments: List<*>?): Any?
}

/** A sequence of wrapped values. */
interface WorkflowSequence : Iterable<Any?> {
    fun size(): Int

    operator fun get(index: Int): Any?
}

/** Wraps entities for the workflow layer. */
interface ValueResolver {
    fun wrapEntity(entity: Entity): EntityWrapper
}

interface ValueResolverFactory {
    val valueResolver: ValueResolver
}

@Component("valueResolverFactory")
class DefaultValueResolverFactory : ValueResolverFactory {
    override val valueResolver: ValueResolver = object : ValueResolver {
        override fun wrapEntity(entity: Entity): EntityWrapper = ReflectiveEntityWrapper(entity, this)
    }
}

/**
 * Members are those of the entity's typed class (public properties and functions); besides them, the
 * stored properties, blobs and links of the entity by name.
 */
private class ReflectiveEntityWrapper(override val entity: Entity, private val resolver: ValueResolver) : EntityWrapper {
    private val xd: XdEntity? by lazy { XdModel[entity.type]?.let { XdModel.toXd(entity) } }

    private fun property(name: String): KProperty1<Any, *>? {
        val target = xd ?: return null
        @Suppress("UNCHECKED_CAST")
        return target::class.memberProperties.firstOrNull { it.name == name && it.visibility == kotlin.reflect.KVisibility.PUBLIC } as KProperty1<Any, *>?
    }

    private fun functions(name: String): List<KFunction<*>> {
        val target = xd ?: return emptyList()
        return target::class.memberFunctions.filter { it.name == name && it.visibility == kotlin.reflect.KVisibility.PUBLIC }
    }

    override fun hasProperty(name: String): Boolean =
        property(name) != null || name in entity.getPropertyNames() || name in entity.getBlobNames() || name in entity.getLinkNames()

    override fun get(name: String): Any? {
        val p = property(name)
        if (p != null) {
            p.isAccessible = true
            return wrapValue(p.get(xd!!))
        }
        if (name in entity.getPropertyNames()) return entity.getProperty(name)
        if (name in entity.getBlobNames()) return entity.getBlobString(name)
        if (name in entity.getLinkNames()) return wrapValue(entity.getLinks(name).toList())
        throw IllegalArgumentException("${entity.type} has no member $name")
    }

    override fun hasMethod(name: String): Boolean = functions(name).isNotEmpty()

    override fun invoke(methodName: String): Any? = invoke(methodName, emptyList<Any?>())

    override fun invoke(methodName: String, arguments: List<*>?): Any? {
        val args = arguments ?: emptyList<Any?>()
        val function: KCallable<*> = functions(methodName).firstOrNull { it.parameters.size == args.size + 1 }
            ?: throw IllegalArgumentException("${entity.type} has no method $methodName with ${args.size} arguments")
        val converted = args.map { if (it is EntityWrapper) XdModel.toXd(it.entity) else it }
        return wrapValue(function.call(xd, *converted.toTypedArray()))
    }

    private fun wrapValue(value: Any?): Any? = when (value) {
        is XdEntity -> resolver.wrapEntity(value.entity)
        is Entity -> resolver.wrapEntity(value)
        is XdQuery<*> -> ListSequence(value.entityIterable.map { resolver.wrapEntity(it) })
        is Iterable<*> -> if (value.any { it is Entity || it is XdEntity }) ListSequence(value.map { wrapValue(it) }) else value
        else -> value
    }

    override fun toString(): String = xd?.toString() ?: entity.toString()

    override fun equals(other: Any?): Boolean = other is EntityWrapper && other.entity == entity

    override fun hashCode(): Int = entity.hashCode()
}

private class ListSequence(private val items: List<Any?>) : WorkflowSequence {
    override fun size(): Int = items.size
    override fun get(index: Int): Any? = items[index]
    override fun iterator(): Iterator<Any?> = items.iterator()
    override fun toString(): String = items.toString()
}
