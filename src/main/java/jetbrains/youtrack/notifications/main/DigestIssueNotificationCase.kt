/*
 * Defines the issue digest notification case, registered with the id "issue_digest" and title and
 * description keys. Spring injects six auxiliary templates by qualifier, and requiresTemplates
 * hands out either the email group or the Jabber group depending on the component being rendered.
 * The case attaches to the digest group, which is looked up by bean name. To preview a
 * notification, extendWithTestData builds sample data from a context issue and a recipient.
 * availableVariables lists the data entries this case exposes.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.YouTrackNotificationHeader
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.plugin.notifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service(value = "digestIssueNotificationCase")
open class DigestIssueNotificationCase
    : AbstractNotificationCase("issue_digest", "NotificationTemplates.Issue_digest_title", "NotificationTemplates.Issue_digest_description") {

    // All six templates are lateinit, so reading one before Spring has injected it throws
    // UninitializedPropertyAccessException.
    @Autowired
    @Qualifier("auxiliaryTemplateDigestOverviewEmail")
    private lateinit var auxiliaryTemplateDigestOverviewEmail: NotificationTemplateDescriptor

    @Autowired
    @Qualifier("auxiliaryTemplateIssueHeader")
    private lateinit var auxiliaryTemplateIssueHeader: NotificationTemplateDescriptor

    @Autowired
    @Qualifier("auxiliaryTemplateEvents")
    private lateinit var auxiliaryTemplateEvents: NotificationTemplateDescriptor

    @Autowired
    @Qualifier("auxiliaryTemplateFooter")
    private lateinit var auxiliaryTemplateFooter: NotificationTemplateDescriptor

    @Autowired
    @Qualifier("auxiliaryTemplateDigestOverviewJabber")
    private lateinit var auxiliaryTemplateDigestOverviewJabber: NotificationTemplateDescriptor

    @Autowired
    @Qualifier("auxiliaryTemplateReasonJabber")
    private lateinit var auxiliaryTemplateReasonJabber: NotificationTemplateDescriptor


    override val isDataPersistable: Boolean
        get() = true

    // Email bodies get four templates, in the order digest overview, issue header, events, footer.
    // Jabber bodies get the overview and the reason. Any other component type gets an empty list,
    // so it requires no templates.
    override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> {
        when (type) {
                NotificationComponentType.EMAIL_BODY ->
                        return listOf(auxiliaryTemplateDigestOverviewEmail, auxiliaryTemplateIssueHeader, auxiliaryTemplateEvents, auxiliaryTemplateFooter)
                NotificationComponentType.JABBER_BODY ->
                        return listOf(auxiliaryTemplateDigestOverviewJabber, auxiliaryTemplateReasonJabber)
                else -> return emptyList()
            }
    }

    // Resolved through the service locator on every read instead of being injected. If a bean of
    // another type is registered under this name, the cast throws ClassCastException.
    override val parent: NotificationGroup?
        get() = ServiceLocator.getBean("digestSchemeGroup") as NotificationGroup?

    override val header: NotificationHeader
        get() = YouTrackNotificationHeader.UPDATED_ISSUE

    // Both entities are converted to their typed wrappers first. A synthetic change on the issue
    // supplies the sender and the issue, and the reason is built for that recipient and issue. The
    // init flag is true when the recipient is not yet among the issue's notified users.
    override fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
        val issue = ctxIssue.toXd<XdIssue>()
        val to = recipient.toXd<XdUser>()

        // The sender and issue values below come from this change, not from ctxIssue directly.
        val change = createTestChange(issue)

        data.apply {
            set(senderNotificationProperty, change.author)
            set(recipientNotificationProperty, to.entity)
            set(issueNotificationProperty, change.issue)
            set(reasonNotificationProperty, createTestReason(to, change.issue))
            set(issueChangeNotificationProperty, change)
            set(onlyViaDuplicateNotificationProperty, false)
            set(initNotificationNotificationProperty, !issue.notifiedUsers.contains(to))
        }
    }


    // A new set is built on each read. initNotificationNotificationProperty is filled in the test
    // data but is not part of this set.
    override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(
                senderNotificationProperty,
                recipientNotificationProperty,
                issueNotificationProperty,
                issueChangeNotificationProperty,
                reasonNotificationProperty,
                onlyViaDuplicateNotificationProperty
        )
}
