package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

/**
 * Overview of a digest email: who changed what in the issue, and when.
 */
@Component("auxiliaryTemplateDigestOverviewEmail")
class DigestOverviewEmailTemplate : AbstractNotificationTemplateDescriptor("digest_overview_email.ftl")
