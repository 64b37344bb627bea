// Stand-in for the host application: marks objects whose reads are checked against the current user's access.
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery

/** An object readable by its owner and by the users and groups it is limited to. */
interface SecurityCompatible {
    val permittedOwner: XdUser?
    val permittedGroup: XdQuery<XdUserGroup>
    val permittedUser: XdQuery<XdUser>
}
