package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationGroup
import jetbrains.youtrack.api.notifications.IssueComponentTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * The templates that show one part of an issue change (the event component templates among them). They
 * are included by the digest and granular templates and can be customised on their own.
 */
@Component("templateComponentGroup")
class TemplateComponentGroup : AbstractNotificationGroup("components", "NotificationGroup.Components_group_title", "NotificationGroup.Components_group_description") {

    /**
     * Optional, so the group is still created with no component templates.
     */
    @Autowired(required = false)
    private var componentTemplates: List<IssueComponentTemplateDescriptor> = emptyList()

    override val ordinal: Int get() = 50

    override val templates: Collection<NotificationTemplateDescriptor>
        get() = componentTemplates
}
