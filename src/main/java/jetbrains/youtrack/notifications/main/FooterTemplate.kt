/*
 * Declares the footer.ftl template as a Spring bean named auxiliaryTemplateFooter whose only local
 * template is the bean qualified as auxiliaryTemplateReasonEmail.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("auxiliaryTemplateFooter")
class FooterTemplate : AbstractNotificationTemplateDescriptor("footer.ftl") {

    /**
     * This injection is required, so the context fails to start if no bean with that qualifier
     * exists.
     */
    @Autowired
    @Qualifier("auxiliaryTemplateReasonEmail")
    private lateinit var auxiliaryTemplateReasonEmail: NotificationTemplateDescriptor

    /**
     * A new one-element list is built on every access from the injected descriptor.
     */
    override val localTemplates: List<NotificationTemplateDescriptor>
        get() = listOf(auxiliaryTemplateReasonEmail)
}
