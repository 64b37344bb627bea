// Stand-in for the host application: listeners told about added, changed and removed entities of one type.
package jetbrains.youtrack.persistent.listeners

import jetbrains.exodus.database.EntityChange
import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.exodus.database.StoreCommitHook
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import java.lang.reflect.ParameterizedType
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Told about the entities of type [T] a transaction added, changed or removed. The Sync methods run
 * inside the committing transaction (their changes are committed with it), the Async ones after it, in a
 * transaction of their own. Every listener created registers itself.
 */
abstract class GlobalXdListener<T : XdEntity> {
    private val entityClass: Class<*> = findEntityClass(javaClass)

    init {
        XdListeners.add(this)
    }

    open fun addedSync(added: T) {}
    open fun addedAsync(added: T) {}

    /** [old] is the entity as it was when the transaction began. */
    open fun updatedSync(old: T, current: T) {}
    open fun updatedAsync(old: T, current: T) {}

    /** [removed] can still be read. */
    open fun removedSync(removed: T) {}
    open fun removedAsync(removed: T) {}

    @Suppress("UNCHECKED_CAST")
    internal fun accepts(xd: XdEntity): T? = if (entityClass.isInstance(xd)) xd as T else null

    private companion object {
        fun findEntityClass(c: Class<*>): Class<*> {
            var type: java.lang.reflect.Type? = c.genericSuperclass
            var current: Class<*>? = c
            while (current != null) {
                val t = type
                if (t is ParameterizedType && t.rawType == GlobalXdListener::class.java) {
                    val arg = t.actualTypeArguments[0]
                    return (if (arg is ParameterizedType) arg.rawType else arg) as Class<*>
                }
                current = current.superclass
                type = current?.genericSuperclass
            }
            return XdEntity::class.java
        }
    }
}

/** Calls the registered listeners on each commit of the store. */
object XdListeners : StoreCommitHook {
    override val order: Int get() = 10

    private val listeners = CopyOnWriteArrayList<GlobalXdListener<*>>()

    init {
        InMemoryEntityStore.default.hooks.add(this)
    }

    fun add(listener: GlobalXdListener<*>) {
        listeners.add(listener)
    }

    fun remove(listener: GlobalXdListener<*>) {
        listeners.remove(listener)
    }

    override fun beforeCommit(session: TransientStoreSession, changes: List<EntityChange>) {
        dispatch(changes, async = false)
    }

    override fun afterCommit(store: TransientEntityStore, changes: List<EntityChange>) {
        if (listeners.isEmpty()) return
        store.transactional { _ -> dispatch(changes, async = true) }
    }

    private fun dispatch(changes: List<EntityChange>, async: Boolean) {
        if (listeners.isEmpty()) return
        for (change in changes) {
            val type = XdModel[change.entity.type] ?: continue
            val current = type.wrap(change.entity)
            for (listener in listeners) {
                @Suppress("UNCHECKED_CAST")
                val l = listener as GlobalXdListener<XdEntity>
                val typed = l.accepts(current) ?: continue
                when {
                    change.isNew && change.isRemoved -> {}
                    change.isNew -> if (async) l.addedAsync(typed) else l.addedSync(typed)
                    change.isRemoved -> if (async) l.removedAsync(typed) else l.removedSync(typed)
                    !async && !change.hasChanges() -> {}
                    else -> {
                        val old = type.wrap(change.oldEntity)
                        if (async) l.updatedAsync(old, typed) else l.updatedSync(old, typed)
                    }
                }
            }
        }
    }
}
