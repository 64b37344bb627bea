// Stand-in for the host application: the user entity.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.PermissionGrants
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import jetbrains.youtrack.persistent.XdWatchRule
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer)

    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var email by xdStringProp()
    var jabberAccountName by xdStringProp()
    var banned by xdBooleanProp()

    /** The watch rules this user owns. */
    val watchRules: XdQuery<XdWatchRule>
        get() {
            val user = this
            return XdWatchRule.filter { it.owner eq user }
        }

    /** Whether the user holds [permission] in [project] (or in every project). */
    fun hasPermissionInProject(permission: Permission, project: XdProject): Boolean =
        PermissionGrants.has(entity, permission, project.entity)

    /** The full name, or the login when there is none. */
    val visibleName: String get() = fullName?.takeIf { it.isNotBlank() } ?: login

    /** E.g. "John Smith (john)"; just the login when the user has no full name. */
    val visibleNameWithLogin: String get() = if (visibleName == login) login else "$visibleName ($login)"
}
