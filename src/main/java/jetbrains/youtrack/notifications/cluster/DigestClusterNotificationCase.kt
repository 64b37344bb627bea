/*
 * Registers with Spring the notification case for digests about a cluster of duplicate issues.
 * Spring injects the auxiliary template descriptors, and requiresTemplates hands them out by
 * component type. The parent group is fetched from the ServiceLocator on each read.
 * extendWithTestData fills a NotificationData with sample values built from the issue's duplicate
 * cluster. availableVariables lists the properties this case offers, including the changes list
 * that ClusterNotificationData publishes.
 */
package jetbrains.youtrack.notifications.cluster

import java.util.LinkedList

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.getRealEventsDirect
import jetbrains.youtrack.notifications.data.IssueEntityAdapter
import jetbrains.youtrack.notifications.data.NotificationIssueChangeAdapter
import jetbrains.youtrack.notifications.main.changesNotificationProperty
import jetbrains.youtrack.notifications.main.createTestChange
import jetbrains.youtrack.notifications.main.createTestReason
import jetbrains.youtrack.notifications.main.issueChangeNotificationProperty
import jetbrains.youtrack.notifications.main.onlyViaDuplicateNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.service.issueDuplicateService

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("digestClusterNotificationCase")
class DigestClusterNotificationCase : AbstractNotificationCase(
        "cluster_digest",
        "NotificationTemplates.Cluster_digest_title",
        "NotificationTemplates.Cluster_digest_description") {


    @Qualifier("auxiliaryTemplateIssueHeader")
    @Autowired
    private lateinit var auxiliaryTemplateIssueHeader: NotificationTemplateDescriptor

    @Qualifier("auxiliaryTemplateEvents")
    @Autowired
    private lateinit var auxiliaryTemplateEvents: NotificationTemplateDescriptor

    @Qualifier("auxiliaryTemplateFooter")
    @Autowired
    private lateinit var auxiliaryTemplateFooter: NotificationTemplateDescriptor

    @Qualifier("auxiliaryTemplateDigestOverviewJabber")
    @Autowired
    private lateinit var auxiliaryTemplateDigestOverviewJabber: NotificationTemplateDescriptor

    @Qualifier("auxiliaryTemplateReasonJabber")
    @Autowired
    private lateinit var auxiliaryTemplateReasonJabber: NotificationTemplateDescriptor

    override val isDataPersistable: Boolean
        get() = true

    /**
     * Email bodies get the issue header, events and footer templates in that order, Jabber bodies
     * get the digest overview and reason templates, and any other component type gets none.
     */
    override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> {
        return when (type) {
            NotificationComponentType.EMAIL_BODY -> listOf(auxiliaryTemplateIssueHeader, auxiliaryTemplateEvents,
                    auxiliaryTemplateFooter)
            NotificationComponentType.JABBER_BODY -> listOf(auxiliaryTemplateDigestOverviewJabber, auxiliaryTemplateReasonJabber)
            else -> emptyList()
        }
    }

    /**
     * Resolved by bean name on every access rather than injected, so it returns whatever the
     * digestSchemeGroup bean is at call time, cast to a nullable group.
     */
    override val parent: NotificationGroup?
        get() = ServiceLocator.getBean("digestSchemeGroup") as NotificationGroup?

    override val header: NotificationHeader
        get() = CLUSTER_UPDATED

    /**
     * Throws a localized IllegalArgumentException unless the issue sits in a duplicate cluster and
     * every cluster issue has at least one real event. Only the first test change supplies the
     * sender, issue change and reason. The issue property points at the cluster root rather than
     * at the passed issue.
     */
    override fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity) {
        val issue = ctxIssue.toXd() as XdIssue
        val to = recipient.toXd() as XdUser
        val duplicatesService = issueDuplicateService

        if (!duplicatesService.isInDuplicateCluster(issue)) {
            throw IllegalArgumentException(localizer.localizedMsg("NotificationTemplates.test.issue_is_not_in_duplicate_cluster", issue.idReadable))
        }

        val changes = LinkedList<NotificationIssueChangeAdapter>()

        // Cluster issues are checked and turned into test changes in the order the cluster query
        // yields them, and a single issue without events aborts the whole test.
        for (clusterIssue in duplicatesService.getDuplicateCluster(issue).asSequence()) {
            val events = clusterIssue.getRealEventsDirect()

            if (events.isEmpty()) {
                throw IllegalArgumentException(localizer.localizedMsg("NotificationTemplates.test.issue_has_no_events", clusterIssue.idReadable))
            }

            changes.add(createTestChange(clusterIssue))
        }
        // first() throws NoSuchElementException if the cluster sequence yielded no issues.
        val firstChange = changes.first()

        // A null root duplicate is reported as an IllegalArgumentException whose message is not
        // localized, unlike the checks above.
        val clusterRootAdapter = IssueEntityAdapter(duplicatesService.getRootDuplicate(issue)
                ?: throw IllegalArgumentException("Issue ${issue.idReadable} does not belong to the cluster of duplicates"))

        data[issueNotificationProperty] = clusterRootAdapter
        data[headerNotificationProperty] = header.value
        data[recipientNotificationProperty] = to.entity
        data[senderNotificationProperty] = firstChange.author
        data[issueChangeNotificationProperty] = firstChange
        // The reason is built for the recipient against the issue of the first change, which need
        // not be the cluster root set above.
        data[reasonNotificationProperty] = createTestReason(to, firstChange.issue)
        data[onlyViaDuplicateNotificationProperty] = true
    }

    override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(
                senderNotificationProperty,
                recipientNotificationProperty,
                issueNotificationProperty,
                issueChangeNotificationProperty,
                reasonNotificationProperty,
                onlyViaDuplicateNotificationProperty,
                changesNotificationProperty
        )

    override val isDataCumulative: Boolean
        get() = true

    /**
     * The header id is fixed as UP_CL, while its text is fetched through the localizer on each
     * read of value rather than cached.
     */
    companion object {
        private val CLUSTER_UPDATED: NotificationHeader = object : NotificationHeaderImpl("UP_CL") {
            override val value: String
                get() = localizer.localizedMsg("ClusterDigestNotification.Updated")
        }
    }
}
