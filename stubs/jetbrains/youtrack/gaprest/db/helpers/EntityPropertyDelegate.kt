// Stand-in for the host application: a REST entity property read from and written to a property of a stored entity.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

/** The property [name] of [entity], of class [type]; a Boolean not stored reads false. */
class EntityPropertyDelegate<R, T>(
    private val entity: TransientEntity,
    private val type: Class<T>,
    private val name: String
) : PropertyDelegate<R, T>() {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val value = entity.getProperty(name) ?: if (type == java.lang.Boolean::class.java) false else null
        return type.cast(value) as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        if (value == null) entity.deleteProperty(name) else entity.setProperty(name, value as Comparable<*>)
    }
}
