/*
 * Turns one merged issue change into stored notifications in two steps. analyze fills a
 * NotificationAnalysisMutable inside a transaction. It runs notificationIssueAnalyzer over the
 * issue before the merge (only for visibility, project or deletion changes), after the merge, over
 * its duplicate cluster, over tags added or removed and over @mentions, then hands the result to
 * reasonStatistics. toPersistJobs then turns each recipient's task into persist jobs, choosing the
 * snapshot and case for that recipient. analyze writes clusterRoot and the two cluster flags and
 * toPersistJobs reads them, so analyze must run first; before it, every task gets the plain digest
 * case.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.category.issue.issueDeletedCategory
import jetbrains.youtrack.event.category.issue.issueVisibilityCategory
import jetbrains.youtrack.event.category.issue.projectCategory
import jetbrains.youtrack.event.category.issue.starCategory
import jetbrains.youtrack.event.category.issue.tagsCategory
import jetbrains.youtrack.event.rollback.revertToStateBeforeTime
import jetbrains.youtrack.notifications.cluster.digestClusterNotificationCase
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.durability.getAnalyzedEventsCache
import jetbrains.youtrack.notifications.main.clusterRootNotificationProperty
import jetbrains.youtrack.notifications.main.initNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.issueChangeNotificationProperty
import jetbrains.youtrack.notifications.main.onlyViaDuplicateNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.persist.NotificationPersistJob
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.plugin.notifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.service.issueDuplicateService
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import mu.KLogging

/**
 * Analyses one merged issue change: who is told (tag and saved-search watchers, @mentions, the
 * duplicate cluster) and one stored notification per recipient. The job id is the merge id and the
 * sender the merge author.
 */
open class DigestAnalyzerJob(protected val mergeAdapter: EventMergeAdapter)
    : AbstractAnalyzerJob(mergeAdapter.merge.id, mergeAdapter.merge.author.toXd()) {

    override val issue: XdIssue = mergeAdapter.merge.issue.toXd()

    override val changeId: String
        get() = mergeAdapter.merge.id

    override val jobTypePrefix: String
        get() = DIGEST_JOB_TYPE_PREFIX

    /**
     * A durable merge is released in the notification durability once analysed.
     */
    var isDurable: Boolean = false

    /**
     * Set only by analyze, when the issue is the root of its duplicate cluster; false before
     * analyze runs and for issues in no cluster.
     */
    protected var isDuplicateClusterRoot: Boolean = false
        private set

    /**
     * True when the issue is in a cluster but is not its root, so the two flags are never both
     * true.
     */
    protected var isDuplicateClusterMember: Boolean = false
        private set

    /**
     * Set by analyze; toPersistJobs uses it to choose the cluster case and to attach the root
     * snapshot, so it stays null for issues outside a cluster.
     */
    private var clusterRoot: XdIssue? = null

    private val digestIssueNotificationCase: NotificationCase
        get() = ServiceLocator.getBean("digestIssueNotificationCase") as NotificationCase

    private val reasonStatistics: ReasonStatistics
        get() = ServiceLocator.getBean("reasonStatistics") as ReasonStatistics

    /**
     * The policy is passed only when a provider exists. The block yields the filled analysis,
     * since apply returns its receiver, or null for a removed issue.
     */
    override fun analyze(): NotificationAnalysisResult? = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        // A removed issue has nothing left to show.
        if (issue.isRemoved) {
            logger.info { "$logInfo skipped, issue was removed" }
            return@transactional null
        }
        val mask = mergeAdapter.mask
        val id = issue.idReadable
        val analyzer = notificationIssueAnalyzer
        NotificationAnalysisMutable().apply {
            issueAfterChange = IssueEntitySnapshotAdapter(issue)

            // Visibility, project or deletion changes may take the issue away from watchers: they
            // are found on the issue as it was before the merge and are told what happened.
            if (mergeAdapter.hasEvent(issueVisibilityCategory) || mergeAdapter.hasEvent(projectCategory) || mergeAdapter.hasEvent(issueDeletedCategory)) {
                try {
                    // Null when no earlier state can be rebuilt; then there is no before snapshot,
                    // and recipients who lost access are skipped later.
                    revertToStateBeforeTime(issue, mergeAdapter.merge.firstTimestamp)?.let { before ->
                        issueBeforeChange = IssueEntitySnapshotAdapter(before).also { it.linkRoles }
                        analyzer.analyze(before, mask, this)
                    }
                } finally {
                    // In finally, so the issue is restored even when the analysis of the earlier
                    // state throws, before the current state is analysed below.
                    revert()
                }
            }

            analyzer.analyze(issue, mask, this)

            // Watchers of the other issues of a duplicate cluster hear of changes in the cluster
            if (issueDuplicateService.isInDuplicateCluster(issue)) {
                val root = issueDuplicateService.getRootDuplicate(issue)
                if (root != null) {
                    clusterRoot = root
                    // Example: B is a duplicate of root A, so B is a member; A's watchers are
                    // analysed, then the members. For A itself, only the members are analysed.
                    isDuplicateClusterRoot = root == issue
                    isDuplicateClusterMember = root != issue
                    if (isDuplicateClusterMember) {
                        analyzer.analyzeClusterRoot(root, mask, this)
                    }
                    analyzer.analyzeClusterMembers(root, mask, this)
                }
            }

            // Tags added or removed by this merge reach the watchers of those tags
            mergeAdapter.nonSilentAdapters
                    .map { it.event }
                    .filter { it.category === tagsCategory || it.category === starCategory }
                    .forEach { event ->
                        event.addedLinks.forEach { analyzer.analyzeTagChange(it.toXd<XdIssueTag>(), RuleType.NOTIFY_ON_TAG.mask, issue, this) }
                        // Removed tags use the untag mask. Tag and star events both come here,
                        // matched by identity of their category.
                        event.removedLinks.forEach { analyzer.analyzeTagChange(it.toXd<XdIssueTag>(), RuleType.NOTIFY_ON_UNTAG.mask, issue, this) }
                    }

            MentionUserAnalyzer(id, this).analyze(mergeAdapter.nonSilentAdapters)

            // Runs after every analyzer has added its tasks, so the statistics see the finished
            // analysis.
            reasonStatistics.gather(this)
        }
    }

    /**
     * A null return drops the recipient: there is no snapshot to show, or nothing in the merge is
     * left for them.
     */
    override fun NotificationTask.toPersistJobs(issueBeforeChange: IssueEntitySnapshotAdapter?, issueAfterChange: IssueEntitySnapshotAdapter?): List<NotificationPersistJob>? {
        val task = this
        // A recipient who can no longer read the issue is shown it as it was before the change
        val lostAccess = !issue.isAccessible(Operation.READ, recipient)
        // Example: a visibility change hides the issue from a recipient, so lostAccess is true and
        // the snapshot from before the merge is used. Without such a change that snapshot is null,
        // and the recipient is skipped with a warning.
        val snapshot = (if (lostAccess) issueBeforeChange else issueAfterChange)
        if (snapshot == null) {
            logger.warn { "$logInfo: skip notification task of ${recipient.login}, undefined issue state" }
            return null
        }
        // Null when nothing in the merge is left for this recipient
        val change = mergeAdapter.toIssueAdapter(snapshot, recipient, reason, lostAccess) ?: return null

        // Told only because of other issues of the duplicate cluster
        val onlyViaDuplicate = reason.subreasons.none { it.issueId == snapshot.id }
        val root = clusterRoot
        // The cluster case needs both no subreason about this issue and a known root; otherwise
        // the plain digest case is used.
        val case = if (onlyViaDuplicate && root != null) digestClusterNotificationCase else digestIssueNotificationCase

        // The init flag set below is true when the recipient is not yet among the issue's notified
        // users.
        return notificationPersistService.createNotificationPersistJobs(case, sender, recipient, issue, mergeAdapter.merge) {
            set(headerNotificationProperty, case.header.value)
            set(senderNotificationProperty, sender.entity)
            set(recipientNotificationProperty, task.recipient.entity)
            set(issueNotificationProperty, snapshot)
            set(reasonNotificationProperty, task.reason)
            set(issueChangeNotificationProperty, change)
            set(onlyViaDuplicateNotificationProperty, onlyViaDuplicate)
            set(initNotificationNotificationProperty, !issue.notifiedUsers.contains(task.recipient))
            // The root snapshot goes only with the cluster case, matching the choice above.
            if (case === digestClusterNotificationCase && root != null) {
                set(clusterRootNotificationProperty, IssueEntitySnapshotAdapter(root))
            }
        }
    }

    /**
     * The action runs first and the release only after it returns, so an exception from the action
     * leaves the merge held.
     */
    override fun applyWithRelease(durability: XdNotificationDurability, action: () -> Unit) {
        action()
        if (isDurable) {
            // The flag gates only the release in the durability store; for every durable job the
            // cache entry is removed and the release is logged.
            if (notificationDurabilityFeatureFlag.isEnabled) {
                DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                    durability.releaseMerge(mergeAdapter.merge)
                }
            }
            getAnalyzedEventsCache().remove(mergeAdapter.merge)
            logger.info { "$logInfo released merge" }
        }
    }

    companion object : KLogging() {
        private const val DIGEST_JOB_TYPE_PREFIX = "DG_AJ"
    }
}
