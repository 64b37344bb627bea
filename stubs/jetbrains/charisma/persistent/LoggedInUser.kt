// Stand-in for the host application: the user the current thread works for.
package jetbrains.charisma.persistent

import jetbrains.charisma.main.principalManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.toXd

/** The current principal of this thread, or null outside a user session. */
val loggedInUserOrNull: Entity?
    get() = principalManager.principal

/** The user the current thread works for; fails outside a user session. */
val loggedInUser: Entity
    get() = loggedInUserOrNull ?: throw IllegalStateException("No user is logged in")

/** The logged-in user as a typed entity; null outside a user session. */
val xdLoggedInUser: XdUser?
    get() = loggedInUserOrNull?.toXd()
