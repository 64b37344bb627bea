// Stand-in for the host application: the base of REST entities whose properties are declared by delegates.
package jetbrains.gap.resource.metadata

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.reflect.KProperty

/**
 * A REST entity. Its delegate-declared properties (`by delegate { ... }`, `by long()`, ...) read and write
 * the live data. An entity that arrives in a request body is "incoming": it carries the posted JSON
 * ([incoming]), and its delegate-declared properties read the posted values instead.
 */
open class DelegateProvider<E> {
    /** The posted JSON of an incoming entity; null for a live one. */
    @get:JsonIgnore
    var incoming: ObjectNode? = null

    /** Copies the posted properties of [that] onto this entity (see `apply`). */
    open fun updateFrom(that: E) {
    }

    // Property delegates made by `delegate { ... }`: a PropertyDelegate, or a default value that the
    // entity keeps once set.
    operator fun <R, T> DelegateSpec<out PropertyDelegate<R, T>>.getValue(thisRef: R, property: KProperty<*>): T =
        readIncoming(thisRef, property) { propertyDelegate().getValue(thisRef, property) }

    operator fun <R, T> DelegateSpec<out PropertyDelegate<R, T>>.setValue(thisRef: R, property: KProperty<*>, value: T) =
        propertyDelegate().setValue(thisRef, property, value)

    @JvmName("getStoredValue")
    operator fun <T> DelegateSpec<T>.getValue(thisRef: Any?, property: KProperty<*>): T =
        readIncoming(thisRef, property) { stored() }

    @JvmName("setStoredValue")
    operator fun <T> DelegateSpec<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T) = store(value)
}

/** Reads [property] from the posted JSON when [thisRef] is an incoming entity that carries it, else by [live]. */
internal inline fun <T> readIncoming(thisRef: Any?, property: KProperty<*>, live: () -> T): T {
    val json = (thisRef as? DelegateProvider<*>)?.incoming
    if (json != null && json.has(property.name)) {
        @Suppress("UNCHECKED_CAST")
        return EntityJson.convert(json.get(property.name), property.returnType) as T
    }
    return live()
}
