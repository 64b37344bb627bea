package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

/**
 * The issue id linked to the issue, followed by its summary; included by the short header.
 */
@Component("auxiliaryTemplateIssueIdSummary")
class IssueIdSummaryTemplate : AbstractNotificationTemplateDescriptor("issue_id_summary.ftl")
