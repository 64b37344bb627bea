// Stand-in for the host application: permissions, operations and what is granted to each user.
package jetbrains.youtrack.core.security

import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.entitystore.Entity

enum class Permission {
    ADMIN_READ_APP,
    ADMIN_UPDATE_APP,
    UPDATE_PROJECT,
    CREATE_COMMENT,
    READ_ISSUE,
    PRIVATE_READ_ISSUE
}

/** An operation on an entity; allowed when the user holds [permission] in the entity's project. */
enum class Operation(val permission: Permission) {
    READ(Permission.READ_ISSUE),
    PRIVATE_READ(Permission.PRIVATE_READ_ISSUE)
}

/**
 * What is granted to whom: a permission granted to a user in one project, or in every project (granted
 * with no project). A user has exactly what is granted to them.
 */
object PermissionGrants {
    private data class Grant(val user: String, val permission: Permission, val project: String?)

    private val grants: MutableSet<Grant> = ConcurrentHashMap.newKeySet()

    fun grant(user: Entity, permission: Permission, project: Entity? = null) {
        grants.add(Grant(user.toIdString(), permission, project?.toIdString()))
    }

    fun revoke(user: Entity, permission: Permission, project: Entity? = null) {
        grants.remove(Grant(user.toIdString(), permission, project?.toIdString()))
    }

    /** Whether [user] holds [permission] in [project] (or in every project). */
    fun has(user: Entity, permission: Permission, project: Entity?): Boolean =
        Grant(user.toIdString(), permission, null) in grants ||
            project != null && Grant(user.toIdString(), permission, project.toIdString()) in grants

    /** Whether [user] holds [permission] in some project (or in every project). */
    fun hasAnywhere(user: Entity, permission: Permission): Boolean =
        grants.any { it.user == user.toIdString() && it.permission == permission }
}
