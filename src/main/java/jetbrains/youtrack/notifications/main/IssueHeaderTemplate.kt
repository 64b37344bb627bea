/*
 * Registers the issue_header.ftl template descriptor as the Spring bean
 * "auxiliaryTemplateIssueHeader", and exposes the full-header and short-header descriptor beans,
 * injected by qualifier, as its local templates.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("auxiliaryTemplateIssueHeader")
class IssueHeaderTemplate : AbstractNotificationTemplateDescriptor("issue_header.ftl") {

    @Autowired @Qualifier("auxiliaryTemplateIssueFullHeader")
    private lateinit var auxiliaryTemplateIssueFullHeader: NotificationTemplateDescriptor

    @Autowired @Qualifier("auxiliaryTemplateIssueShortHeader")
    private lateinit var auxiliaryTemplateIssueShortHeader: NotificationTemplateDescriptor

    /**
     * Builds a new list on every read, full header first; reading it before Spring has injected
     * both lateinit fields throws UninitializedPropertyAccessException.
     */
    override val localTemplates: List<NotificationTemplateDescriptor>
        get() = listOf(auxiliaryTemplateIssueFullHeader, auxiliaryTemplateIssueShortHeader)
}
