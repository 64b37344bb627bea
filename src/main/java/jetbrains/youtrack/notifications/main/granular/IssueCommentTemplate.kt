/*
 * Registers the issue_comment.ftl notification template as the Spring component
 * auxiliaryTemplateIssueComment.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

@Component("auxiliaryTemplateIssueComment")
class IssueCommentTemplate : AbstractNotificationTemplateDescriptor("issue_comment.ftl")
