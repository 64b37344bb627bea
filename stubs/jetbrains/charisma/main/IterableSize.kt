// Stand-in for the host application: its helper counting the elements of any iterable.
package jetbrains.charisma.main

@get:JvmName("sizeOfIterable")
val Iterable<*>.size: Int
    get() = if (this is Collection<*>) this.size else count()

/** Whether the iterable has no element. */
fun isEmpty(iterable: Iterable<*>): Boolean = !iterable.iterator().hasNext()

/** Whether the iterable has an element. */
fun isNotEmpty(iterable: Iterable<*>): Boolean = iterable.iterator().hasNext()

/** The number of elements. */
@JvmName("sizeOf")
fun Iterable<*>.getSize(): Int = size

/** Whether the iterable has no element (extension form). */
@JvmName("isEmptyIterable")
fun Iterable<*>.isEmpty(): Boolean = !iterator().hasNext()
