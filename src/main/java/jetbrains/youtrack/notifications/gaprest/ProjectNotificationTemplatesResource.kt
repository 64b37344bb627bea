/*
 * Exposes notification templates as a sub-resource of a project under "notificationTemplates".
 * invoke checks access, then returns a read-only getter whose listing pairs each template in
 * notificationPool with the project, and whose element resource wraps one template as a single
 * value.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.SingleValueResource
import jetbrains.youtrack.core.security.Permission
import kotlin.reflect.KClass
import org.springframework.stereotype.Component

@Component
class ProjectNotificationTemplatesResource : PluginResource<Project> {
    override val path = "notificationTemplates"
    override fun invoke(item: Project) : Any {
        // Only callers who can update the project or hold ADMIN_READ_APP pass; anyone else fails
        // here, before any template is listed.
        assertAccess(item.canUpdate() || hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
        return object : SequenceGetter<NotificationTemplate> {
            override val all: Sequence<NotificationTemplate>
                get() = notificationPool.allTemplates.map {
                    NotificationTemplate(it, item)
                }.asSequence()

            override fun getElementResource(element: NotificationTemplate): Any =
                    object : SingleValueResource<NotificationTemplate>(element) {
                        override val baseType: KClass<out NotificationTemplate>
                            get() = NotificationTemplate::class
                    }
        }
    }
}
