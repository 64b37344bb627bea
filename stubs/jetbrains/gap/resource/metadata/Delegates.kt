// Stand-in for the host application: the property delegates REST entities are declared with.
package jetbrains.gap.resource.metadata

/**
 * What `delegate { ... }` and its kin make. The entity ([DelegateProvider]) serves it as a delegate:
 * when [factory] gives a [PropertyDelegate], that one reads and writes the property; otherwise [factory]
 * gives the value the property reads until a value is set ([memoize]: the first value made is kept).
 */
class DelegateSpec<V>(private val factory: () -> V, private val memoize: Boolean = false) {
    private var made = false
    private var value: V? = null

    private val lazyDelegate: V by lazy(factory)

    fun propertyDelegate(): V = lazyDelegate

    @Suppress("UNCHECKED_CAST")
    fun stored(): V {
        if (made) return value as V
        val v = factory()
        if (memoize) store(v)
        return v
    }

    fun store(v: V) {
        value = v
        made = true
    }
}

/** A property read and written by the [PropertyDelegate] that [factory] makes, or one with a default value. */
fun <V> delegate(factory: () -> V): DelegateSpec<V> = DelegateSpec(factory)

/** A nullable property the entity keeps (null until set). */
fun <T> nullableDelegate(): DelegateSpec<T?> = DelegateSpec({ null })

/** A nullable property read and written by the [PropertyDelegate] that [provider] gives. */
fun <R, T> nullableDelegate(provider: () -> PropertyDelegate<R, T>): DelegateSpec<PropertyDelegate<R, T>> = DelegateSpec(provider)

/** A sub-entity made once per entity; it is served (and updated) under the entity's path plus the property name. */
fun <T> editableDelegate(factory: () -> T): DelegateSpec<T> = DelegateSpec(factory, memoize = true)

/** A read-only property computed by [getter] on each read. */
fun <T> readOnlyDelegate(getter: () -> T): DelegateSpec<T> = DelegateSpec(getter)
