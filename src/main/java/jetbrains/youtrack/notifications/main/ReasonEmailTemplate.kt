package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

/**
 * Why the recipient gets the email; included by the footer.
 */
@Component("auxiliaryTemplateReasonEmail")
class ReasonEmailTemplate : AbstractNotificationTemplateDescriptor("reason_email.ftl")
