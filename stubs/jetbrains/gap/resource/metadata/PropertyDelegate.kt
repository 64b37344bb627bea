// Stand-in for the host application: a REST entity's property backed by code (read, and optionally written).
package jetbrains.gap.resource.metadata

import kotlin.reflect.KProperty

/** Reads (and, when writable, writes) one property of a REST entity of type [R]. */
abstract class PropertyDelegate<R, T> {
    abstract fun getValue(thisRef: R, property: KProperty<*>): T

    open fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        throw UnsupportedOperationException("Property ${property.name} is read-only")
    }
}
