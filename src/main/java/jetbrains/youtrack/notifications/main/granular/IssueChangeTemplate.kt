/*
 * Registers the issue_change.ftl notification template as the Spring component
 * auxiliaryTemplateIssueChange.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

@Component("auxiliaryTemplateIssueChange")
class IssueChangeTemplate : AbstractNotificationTemplateDescriptor("issue_change.ftl")
