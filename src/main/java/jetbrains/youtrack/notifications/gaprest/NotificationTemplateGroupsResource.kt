/*
 * Spring component serving admin/notificationTemplateGroups, which lists the groups from the
 * no-argument findSubgroups call.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.Path
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import org.springframework.stereotype.Component

@Component
@Path("admin/notificationTemplateGroups")
class NotificationTemplateGroupsResource : SequenceGetter<NotificationTemplateGroup> {
    override val all: Sequence<NotificationTemplateGroup> get() =
            notificationPool.findSubgroups()
                    .map { NotificationTemplateGroup(it) }
                    .asSequence()

    /**
     * Each group is exposed through ReadOnlyEntity, so this resource offers reads only.
     */
    override fun getElementResource(element: NotificationTemplateGroup): Any = ReadOnlyEntity(element)
}
