/*
 * Wraps a NotificationGroup as a REST entity whose scalar fields pass straight through to the
 * group. Subgroups are looked up in notificationPool on every read and wrapped recursively,
 * building a tree. Templates are wrapped with no project, so they refer to the global scope. Any
 * user with UPDATE_PROJECT or ADMIN_READ_APP may read it.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.core.security.Permission

open class NotificationTemplateGroup(private val group: NotificationGroup) : Entity(), Secured {
    open val id
        get() = group.id

    open val name
        get() = group.name

    open val path
        get() = group.path

    open val title
        get() = group.title

    open val description
        get() = group.description

    open val enabled
        get() = group.isEnabled

    open val customizable
        get() = group.customizable

    /**
     * Recomputed on every access, so the tree reflects the pool's current hierarchy.
     */
    open val subgroups: Collection<NotificationTemplateGroup>
        get() = notificationPool.findSubgroups(group).map { NotificationTemplateGroup(it) }

    open val templates: Collection<NotificationTemplate>?
        get() = group.templates.map { NotificationTemplate(it) }

    override fun canAccess() =
            hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
                    || hasPermission(loggedInUser, Permission.ADMIN_READ_APP)

}
