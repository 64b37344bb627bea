// Stand-in for the host application: permission checks of the current user.
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.PermissionGrants

/** Whether this user holds [permission] (in some project or in every one). */
fun Entity.hasPermission(permission: Permission): Boolean = PermissionGrants.hasAnywhere(this, permission)

@JvmName("userHasPermission")
fun hasPermission(user: Entity, permission: Permission): Boolean = user.hasPermission(permission)

/** Answers 403 unless [accessible]. */
fun assertAccess(accessible: Boolean) {
    if (!accessible) throw ForbiddenException()
}
