/*
 * Turns one notification task for one recipient into per-event notification jobs for an issue
 * change. toSendJobs runs as the recipient, set as a temporary server principal, and builds one
 * change adapter from the visible non-silent events. If issue creation is among the merged events
 * it builds a created job. Otherwise it builds one job per comment or vote event, plus at most one
 * update job that covers every other event kind, and tags produce nothing. Each builder narrows
 * the composite reason to a single rule type and yields nothing when that gives null. Otherwise it
 * asks the notification channel service for jobs, sets shared template values, and uses case beans
 * fetched from ServiceLocator by name.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.adapter.CommentTextEventAdapter
import jetbrains.youtrack.event.adapter.VotersEventAdapter
import jetbrains.youtrack.event.category.commentTextCategory
import jetbrains.youtrack.event.category.issueCreatedCategory
import jetbrains.youtrack.event.category.issueResolvedCategory
import jetbrains.youtrack.event.category.tagsCategory
import jetbrains.youtrack.event.category.votersCategory
import jetbrains.youtrack.notifications.accessData.GranularIssueChangeAdapter
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.accessData.NotificationIssueChangeAdapter
import jetbrains.youtrack.notifications.main.granular.GranularIssueCommentedNotificationCase
import jetbrains.youtrack.notifications.main.granular.GranularIssueCreatedNotificationCase
import jetbrains.youtrack.notifications.main.granular.GranularIssueUnresolvedNotificationCase
import jetbrains.youtrack.notifications.main.granular.GranularIssueUpdatedNotificationCase
import jetbrains.youtrack.notifications.main.granular.GranularIssueVotedNotificationCase
import jetbrains.youtrack.notifications.plugin.notifiedUsers
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdUser
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator
import kotlinx.dnq.query.contains

@Deprecated("Granular notifications are not maintained")
class GranularAnalyzerJob(mergeAdapter: EventMergeAdapter) : DigestAnalyzerJob(mergeAdapter) {
    override val jobTypePrefix: String
        get() = GRANULAR_JOB_TYPE_PREFIX

    /**
     * Read once from the merge adapter at construction and handed to every
     * GranularIssueChangeAdapter that toSendJobs builds.
     */
    private val merge = mergeAdapter.merge
    /**
     * Returns null only when the after-change snapshot is missing. In every other case it returns
     * a list, which is empty when every reason truncation fails or no event maps to a job.
     */
    override fun NotificationTask.toSendJobs(issueBeforeChange: IssueSnapshotAdapter?, issueAfterChange: IssueSnapshotAdapter?): List<NotificationJob>? {
        // Without the after-change state neither the change adapter nor any template can be built.
        // The task is therefore skipped with a warning, and null keeps this case apart from an
        // ordinary empty result.
        if (issueAfterChange == null) {
            DigestTagAnalyzerJob.logger.warn {"${logInfo}: skip incorrect notification task, undefined issue in state after change"}
            return null
        }
        val res = ArrayList<NotificationJob>()

        // jobs are built on behalf of the recipient
        val manager = principalManager
        // The principal set here is cleared in the finally block, so it does not outlive this call
        // even if a builder or the channel service throws.
        try {
            manager.setTemporaryServerPrincipal(recipient.entity)

            // This filtered list feeds both the change adapter and the per-event dispatch below.
            // Events that are not visible therefore neither produce their own job nor set
            // wasUpdated.
            val visibleAdapters = mergeAdapter.nonSilentAdapters.filter { it.event.isVisible }
            val adapter = GranularIssueChangeAdapter(
                visibleAdapters,
                merge,
                issueAfterChange
            )

            // Creation takes precedence here. When it is present, comments, votes and field
            // changes in the same batch get no separate jobs and reach the recipient only through
            // the change adapter of the created job.
            if (mergeAdapter.hasEvent(issueCreatedCategory)) {
                res.addAll(
                    toGranularCreatedJobs(
                        adapter,
                        issueAfterChange,
                        recipient,
                        reason
                    ) ?: emptyList()
                )
            } else {
                // True only when the issue is a duplicate cluster root or member and the
                // recipient's notifications profile enables duplicate cluster notifications. It
                // becomes only_via_duplicate for update, comment and vote jobs, while created jobs
                // always pass false.
                val userViaDuplicate = (isDuplicateClusterRoot || isDuplicateClusterMember)
                        && userProfileService.getNotificationsProfile(recipient).isDuplicateClusterNotificationsEnabled

                // Collects every event kind other than comment, vote and tags into a single flag.
                // For example, three field changes yield one update job, while two comment events
                // yield two comment jobs.
                var wasUpdated = false
                visibleAdapters.forEach { event ->
                    res.addAll(when (event.adaptedEventCategory) {
                        commentTextCategory -> toGranularCommentedJobs(
                            adapter,
                            issueAfterChange,
                            recipient,
                            reason,
                            event,
                            userViaDuplicate
                        ) ?: emptyList()
                        votersCategory -> toGranularVotedJobs(
                            adapter,
                            issueAfterChange,
                            recipient,
                            reason,
                            event,
                            userViaDuplicate
                        ) ?: emptyList()
                        // Tag changes get no job and, unlike the else branch, do not count as an
                        // update.
                        tagsCategory -> null
                        else -> {
                            wasUpdated = true
                            null
                        }
                    } ?: emptyList())
                }

                if (wasUpdated) {
                    // One resolution among the visible events moves the whole update job under the
                    // resolve rule. For example, an assignee change plus a resolution is checked
                    // against NOTIFY_ON_ISSUE_RESOLVE, not NOTIFY_ON_ISSUE_UPDATE.
                    val resolvedUpdate = visibleAdapters.any { it.adaptedEventCategory === issueResolvedCategory }
                    res.addAll(
                        toGranularUpdatedJobs(
                            adapter,
                            recipient,
                            issueAfterChange,
                            reason,
                            resolvedUpdate,
                            userViaDuplicate
                        ) ?: emptyList()
                    )
                }
            }
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }
        return res
    }

    /**
     * Narrows the reason to the new-issue rule, and a null result means no jobs. The recipient
     * gets the unresolved case instead of the created case when they are the assignee and the
     * issue is unresolved. init_notification is true when the recipient is not yet among the
     * notified users of the job's own issue entity, not the snapshot passed in.
     */
    private fun toGranularCreatedJobs(change: NotificationIssueChangeAdapter, issue: NotificationIssueAdapter, user: XdUser, reason: CompositeReason): List<NotificationJob>? =
            reason.truncate(RuleType.NOTIFY_ON_NEW_ISSUE)?.let { truncReason ->
                notificationChannelService.createJobs(
                        mode = if (issue.isAssignedTo(user) && !issue.isResolved) granularIssueUnresolvedNotificationCase else granularIssueCreatedNotificationCase,
                        from = sender,
                        to = user,
                        reason = truncReason,
                        issue = issue,
                        recipients = null
                ) {

                    set("from", sender)
                    set("to", user)
                    set("change", change)
                    set("reason", truncReason)
                    set("init_notification", !this@GranularAnalyzerJob.issue.notifiedUsers.contains(user))
                    set("only_via_duplicate", false)
                }
            }

    /**
     * Chooses the resolve or update rule from resolvedUpdate. A null truncation makes the whole
     * expression null, which the caller turns into an empty list. The mode falls back to the
     * unresolved case for an assignee of an unresolved issue, just as for created jobs.
     */
    private fun toGranularUpdatedJobs(change: NotificationIssueChangeAdapter, user: XdUser, issue: NotificationIssueAdapter, reason: CompositeReason, resolvedUpdate: Boolean, userViaDuplicate: Boolean) =
            (if(resolvedUpdate) {
                reason.truncate(RuleType.NOTIFY_ON_ISSUE_RESOLVE)
            } else {
                reason.truncate(RuleType.NOTIFY_ON_ISSUE_UPDATE)
            })?.let { truncReason ->
                notificationChannelService.createJobs(
                        mode = if (issue.isAssignedTo(user) && !issue.isResolved) granularIssueUnresolvedNotificationCase else granularIssueUpdatedNotificationCase,
                        from = sender,
                        to = user,
                        reason = truncReason,
                        issue = issue,
                        recipients = null
                ) {
                    set("from", sender)
                    set("to", user)
                    set("change", change)
                    set("reason", truncReason)
                    set("init_notification", !this@GranularAnalyzerJob.issue.notifiedUsers.contains(user))
                    set("only_via_duplicate", userViaDuplicate)
                }
    }

    /**
     * The cast to CommentTextEventAdapter relies on the caller passing only events of the comment
     * text category. A null reason truncation returns null before the cast runs.
     */
    private fun toGranularCommentedJobs(change: NotificationIssueChangeAdapter, issue: NotificationIssueAdapter, user: XdUser, reason: CompositeReason, event: EventNotificationAdapter?, userViaDuplicate: Boolean): List<NotificationJob>? =
            reason.truncate(RuleType.NOTIFY_ON_COMMENT_POST)?.let { truncReason ->
                val comment = (event as CommentTextEventAdapter).comment
                // An event that carries an old property value marks an edit of existing comment
                // text, so comment_updated is true. A freshly posted comment has no old value and
                // gives false.
                val updated = event.event.oldPropertyValue != null
                notificationChannelService.createJobs(
                        mode = granularIssueCommentedNotificationCase,
                        from = sender,
                        to = user,
                        reason = truncReason,
                        issue = issue,
                        recipients = null
                ) {
                    set("from", sender)
                    set("to", user)
                    set("change", change)
                    set("reason", truncReason)
                    set("init_notification", !this@GranularAnalyzerJob.issue.notifiedUsers.contains(user))
                    set("comment", comment)
                    set("comment_updated", updated)
                    set("only_via_duplicate", userViaDuplicate)
                }
    }

    /**
     * Reads the current vote count from the after-change snapshot and casts it to Int. The event
     * must be a VotersEventAdapter, which the caller ensures by dispatching on the voters
     * category.
     */
    private fun toGranularVotedJobs(change: NotificationIssueChangeAdapter, issue: NotificationIssueAdapter, user: XdUser, reason: CompositeReason, event: EventNotificationAdapter?, userViaDuplicate: Boolean): List<NotificationJob>?  =
            reason.truncate(RuleType.NOTIFY_ON_VOTE)?.let { truncReason ->
                val votes = issue["votes"] as Int
                // Any removed voter marks the change as an unvote, even if voters were added in
                // the same event.
                val wasUnvoted = (event as VotersEventAdapter).removedValues.isNotEmpty()
                notificationChannelService.createJobs(
                        mode = granularIssueVotedNotificationCase,
                        from = sender,
                        to = user,
                        reason = truncReason,
                        issue = issue,
                        recipients = null
                ) {
                    set("from", sender)
                    set("to", user)
                    set("change", change)
                    set("reason", truncReason)
                    set("init_notification", !this@GranularAnalyzerJob.issue.notifiedUsers.contains(user))
                    set("votes", votes)
                    set("unvote", wasUnvoted)
                    set("only_via_duplicate", userViaDuplicate)
                }
    }

    /**
     * Casts to IssueSnapshotAdapter and looks up the assignee field by its default-locale name. A
     * missing or non-entity value makes the comparison false, so such an issue counts as
     * unassigned.
     */
    private fun NotificationIssueAdapter.isAssignedTo(user: XdUser): Boolean =
            ((this as IssueSnapshotAdapter).getFieldValue(issueAssignee.getFieldName(LocaleUtil.DEFAULT_LOCALE)) as? Entity) == user.entity

    /**
     * Each of these case properties resolves its bean from ServiceLocator on every access rather
     * than caching it.
     */
    private val granularIssueUnresolvedNotificationCase: GranularIssueUnresolvedNotificationCase
        get() = ServiceLocator.getBean("granularIssueUnresolvedNotificationCase") as GranularIssueUnresolvedNotificationCase

    private val granularIssueUpdatedNotificationCase: GranularIssueUpdatedNotificationCase
        get() = ServiceLocator.getBean("granularIssueUpdatedNotificationCase") as GranularIssueUpdatedNotificationCase

    private val granularIssueCreatedNotificationCase: GranularIssueCreatedNotificationCase
        get() = ServiceLocator.getBean("granularIssueCreatedNotificationCase") as GranularIssueCreatedNotificationCase

    private val granularIssueCommentedNotificationCase: GranularIssueCommentedNotificationCase
        get() = ServiceLocator.getBean("granularIssueCommentedNotificationCase") as GranularIssueCommentedNotificationCase

    private val granularIssueVotedNotificationCase: GranularIssueVotedNotificationCase
        get() = ServiceLocator.getBean("granularIssueVotedNotificationCase") as GranularIssueVotedNotificationCase

    companion object {
        /**
         * Returned by jobTypePrefix to tag the jobs this analyzer creates.
         */
        private const val GRANULAR_JOB_TYPE_PREFIX = "~GR_AJ"
    }
}
