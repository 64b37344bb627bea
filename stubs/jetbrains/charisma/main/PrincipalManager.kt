// Stand-in for the host application: the principal (acting user) of the current thread.
package jetbrains.charisma.main

import jetbrains.exodus.entitystore.Entity

/**
 * Work runs on behalf of a user set for the current thread; set/unset nest, so the previous
 * principal is back after unset.
 */
class PrincipalManager {
    private val principals = ThreadLocal.withInitial { ArrayDeque<Entity>() }

    fun setTemporaryServerPrincipal(user: Entity) {
        principals.get().addLast(user)
    }

    fun unsetTemporaryServerPrincipal() {
        principals.get().removeLastOrNull()
    }

    /** The user the current thread acts for, or null when none is set. */
    val principal: Entity?
        get() = principals.get().lastOrNull()
}

val principalManager: PrincipalManager = PrincipalManager()
