/*
 * Declares the event_new_issue.ftl template as a Spring bean named auxiliaryTemplateEventNewIssue,
 * tied to the issueCreatedCategory event category, and exposes every
 * IssueComponentTemplateDescriptor bean as its local templates.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventComponentTemplateDescriptor
import jetbrains.youtrack.api.notifications.IssueComponentTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("auxiliaryTemplateEventNewIssue")
class EventNewIssueTemplate : EventComponentTemplateDescriptor("event_new_issue.ftl") {

    /**
     * Because injection is optional, the list stays empty when no such beans exist, and
     * localTemplates is then empty rather than failing startup.
     */
    @Autowired(required = false)
    private var componentTemplates: List<IssueComponentTemplateDescriptor> = emptyList()

    @Autowired
    @Qualifier("issueCreatedCategory")
    override lateinit var eventCategory: EventCategory

    /**
     * The getter reads the injected field on each access, so it returns whatever list Spring set.
     */
    override val localTemplates: List<NotificationTemplateDescriptor>
        get() = componentTemplates
}
