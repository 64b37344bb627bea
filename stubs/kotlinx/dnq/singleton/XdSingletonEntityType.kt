// Stand-in for the host application: entity types with exactly one entity.
package kotlinx.dnq.singleton

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdStoreContainer

/**
 * A type with one stored entity: [get] returns it, creating it (and running [initSingleton]) the first time.
 */
abstract class XdSingletonEntityType<T : XdEntity>(entityType: String, storeContainer: XdStoreContainer? = null) :
    XdNaturalEntityType<T>(entityType, storeContainer) {

    /** Fills the singleton when it is created. */
    open fun T.initSingleton() {}

    fun get(): T {
        val existing = store.getAll(entityType).firstOrNull()
        if (existing != null) return wrap(existing)
        return store.transactional { _ -> store.getAll(entityType).firstOrNull()?.let { wrap(it) } ?: new { initSingleton() } }
    }
}
