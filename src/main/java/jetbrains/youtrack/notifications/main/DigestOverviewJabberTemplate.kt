package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

/**
 * Overview of a digest Jabber message: the issue and the changes, as plain text.
 */
@Component("auxiliaryTemplateDigestOverviewJabber")
class DigestOverviewJabberTemplate : AbstractNotificationTemplateDescriptor("digest_overview_jabber.ftl")
