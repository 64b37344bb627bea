// Stand-in for the host application: helpers over iterables of entities.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity

object QueryOperations {
    @JvmStatic
    fun getFirst(iterable: Iterable<Entity>?): Entity? = iterable?.firstOrNull()

    @JvmStatic
    fun isEmpty(iterable: Iterable<Entity>?): Boolean = iterable == null || !iterable.iterator().hasNext()

}
