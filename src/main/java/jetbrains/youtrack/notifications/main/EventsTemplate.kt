/*
 * Declares the events.ftl template as a Spring bean named auxiliaryTemplateEvents, with no event
 * category, whose local templates are all injected IssueComponentTemplateDescriptor beans.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.IssueComponentTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("auxiliaryTemplateEvents")
class EventsTemplate : AbstractNotificationTemplateDescriptor("events.ftl") {

    /**
     * Injection is optional, so with no matching beans the list stays empty and localTemplates
     * returns an empty list.
     */
    @Autowired(required = false)
    private var componentTemplates: List<IssueComponentTemplateDescriptor> = emptyList()

    override val localTemplates: List<NotificationTemplateDescriptor>
        get() = componentTemplates
}
