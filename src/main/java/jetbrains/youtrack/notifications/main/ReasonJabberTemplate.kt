package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

/**
 * Why the recipient gets the Jabber message.
 */
@Component("auxiliaryTemplateReasonJabber")
class ReasonJabberTemplate : AbstractNotificationTemplateDescriptor("reason_jabber.ftl")
