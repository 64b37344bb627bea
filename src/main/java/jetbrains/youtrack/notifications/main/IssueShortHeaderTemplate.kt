/*
 * Registers issue_short_header.ftl as the bean "auxiliaryTemplateIssueShortHeader", the qualifier
 * under which IssueHeaderTemplate injects it, with the id-summary and star descriptors as its
 * local templates.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("auxiliaryTemplateIssueShortHeader")
class IssueShortHeaderTemplate : AbstractNotificationTemplateDescriptor("issue_short_header.ftl") {

    @Autowired @Qualifier("auxiliaryTemplateIssueIdSummary")
    private lateinit var auxiliaryTemplateIssueIdSummary: NotificationTemplateDescriptor

    @Autowired @Qualifier("auxiliaryTemplateIssueStar")
    private lateinit var auxiliaryTemplateIssueStar: NotificationTemplateDescriptor

    /**
     * Returns a fresh list on every read, id-summary before star; both lateinit fields must be
     * injected first, or the read throws.
     */
    override val localTemplates: List<NotificationTemplateDescriptor>
        get() = listOf(auxiliaryTemplateIssueIdSummary, auxiliaryTemplateIssueStar)
}
