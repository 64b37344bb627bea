// Stand-in for the host application: entities whose visibility can be limited to some users and groups.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.isEmpty

/** Visible to everybody when both lists are empty; else to the listed users and the members of the listed groups. */
interface XdVisibilityEntity {
    val permittedGroup: XdQuery<XdUserGroup>
    val permittedUser: XdQuery<XdUser>

    fun isVisibleTo(user: XdUser): Boolean =
        (permittedGroup.isEmpty && permittedUser.isEmpty) || user in permittedUser ||
            permittedGroup.asSequence().any { user in it.users }
}
