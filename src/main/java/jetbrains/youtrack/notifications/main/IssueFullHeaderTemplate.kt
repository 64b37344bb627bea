/*
 * Declares the issue_full_header.ftl template as a Spring bean named
 * auxiliaryTemplateIssueFullHeader whose single local template is the bean qualified as
 * auxiliaryTemplateIssueShortHeader.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("auxiliaryTemplateIssueFullHeader")
class IssueFullHeaderTemplate : AbstractNotificationTemplateDescriptor("issue_full_header.ftl") {

    /**
     * The injection is required and lateinit, so a missing bean stops context startup.
     */
    @Autowired
    @Qualifier("auxiliaryTemplateIssueShortHeader")
    private lateinit var auxiliaryTemplateIssueShortHeader: NotificationTemplateDescriptor

    /**
     * The getter builds a new one-element list from the injected short-header descriptor on each
     * access.
     */
    override val localTemplates: List<NotificationTemplateDescriptor>
        get() = listOf(auxiliaryTemplateIssueShortHeader)
}
