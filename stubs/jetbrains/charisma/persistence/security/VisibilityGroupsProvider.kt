// Stand-in for the host application: how the visibility of an issue or comment is shown.
package jetbrains.charisma.persistence.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.toXd

object VisibilityGroupsProvider {
    /** The names of the permitted groups, then the visible names of the permitted users, joined by ", ". */
    @JvmStatic
    fun getVisibilityPresentation(groups: Iterable<Entity>, users: Iterable<Entity>): String =
        (groups.map { it.toXd<XdUserGroup>().name } + users.map { it.toXd<XdUser>().visibleName }).joinToString(", ")
}
