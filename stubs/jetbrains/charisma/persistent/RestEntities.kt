// Stand-in for the host application: the REST entities of issues and projects.
package jetbrains.charisma.persistent

import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.PermissionGrants
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.toXd

open class Issue : DatabaseEntity()

/** A project; the logged-in user may update it when granted UPDATE_PROJECT in it. */
open class Project : DatabaseEntity(), Secured {
    override val xdEntity: XdProject
        get() = entity.toXd()

    override fun canUpdate(): Boolean = PermissionGrants.has(loggedInUser, Permission.UPDATE_PROJECT, entity)
}
