package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

/**
 * The star icon of the issue; included by the short header.
 */
@Component("auxiliaryTemplateIssueStar")
class IssueStarTemplate : AbstractNotificationTemplateDescriptor("issue_star.ftl")
