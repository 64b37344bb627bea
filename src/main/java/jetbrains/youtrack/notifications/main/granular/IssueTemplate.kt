/*
 * Registers the issue.ftl template and exposes every injected issue component template descriptor
 * as its local templates.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.IssueComponentTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("auxiliaryTemplateIssue")
class IssueTemplate : AbstractNotificationTemplateDescriptor("issue.ftl") {

  /**
   * Because the dependency is optional, the list stays empty when no such beans exist, and
   * localTemplates is then empty instead of wiring failing.
   */
  @Autowired(required = false)
  private var componentTemplates: List<IssueComponentTemplateDescriptor> = emptyList()

  override val localTemplates: List<NotificationTemplateDescriptor> get() = componentTemplates
}
