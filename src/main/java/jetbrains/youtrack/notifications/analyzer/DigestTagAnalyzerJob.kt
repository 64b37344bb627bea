/*
 * Turns one tag or untag event on an issue into notification reasons, and then into delayed send
 * jobs. analyze runs in a transient-store transaction and takes a snapshot of the issue. It then
 * adds a tag reason for each of the tag's watch rules that passes the rule filter. toSendJobs
 * drops any task that a notification filter rejects and builds channel jobs for the rest.
 * scheduleSingleSendJob queues each job with the tag notification delay.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.database.transactional
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter
import jetbrains.youtrack.notifications.main.DigestTagNotificationCase
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.plugin.notifiedUsers
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import mu.KLogging

/**
 * The job id joins the tag entity id and the merge id with a colon, so tag "12-3" and merge "abc"
 * give "12-3:abc". untag is mutable, and it is read when analyze and jobTypePrefix run.
 */
open class DigestTagAnalyzerJob(merge: EventMerge, protected val tag: XdIssueTag, tagger: XdUser,
                                protected var untag: Boolean)
    : AbstractAnalyzerJob("${tag.entityId}$ID_BLOCK_DELIMITER${merge.id}", tagger) {

    override val issue: XdIssue = merge.issue.toXd()

    override val changeId: String = merge.id

    /**
     * The bean is fetched on every access instead of being held by the job.
     */
    private val digestTagNotificationCase: DigestTagNotificationCase
        get() = ServiceLocator.getBean("digestTagNotificationCase") as DigestTagNotificationCase

    override val jobTypePrefix: String
        get() = if (untag) REMOVED_TAG_JOB_TYPE_PREFIX else ADDED_TAG_JOB_TYPE_PREFIX

    override fun analyze(): NotificationAnalysis? = DnqUtils.getTransientStore().transactional {
        // Returning null here means no analysis and so no notifications for this event.
        if (issue.isRemoved || issue.deleted) return@transactional null

        val id = issue.idReadable
        NotificationAnalysisMutable().apply {
            issueAfterChange = IssueSnapshotAdapter(issue)

            // The rule type follows untag, so only rules for the matching direction of the event
            // add reasons.
            val type = if (untag) RuleType.NOTIFY_ON_UNTAG else RuleType.NOTIFY_ON_TAG
            tag.watchRules
                .asSequence()
                .filter(createRuleFilter(type, this@DigestTagAnalyzerJob))
                .forEach { addTagReason(it, id) }
        }
    }

    override fun NotificationTask.toSendJobs(issueBeforeChange: IssueSnapshotAdapter?, issueAfterChange: IssueSnapshotAdapter?): List<NotificationJob>? =
        if (issueAfterChange != null) {
            when {
                // If any single filter rejects the reason for this recipient, the task yields null
                // and no jobs.
                getNotificationFilters().filters.any { it.reject(reason, issueAfterChange.adaptedIssue, recipient.entity) } -> null
                else -> {
                    getNotificationChannelService().createJobs(digestTagNotificationCase, sender, recipient,
                        reason, issueAfterChange, null) {
                            set("from", sender)
                            set("to", this@toSendJobs.recipient)
                            set("reason", this@toSendJobs.reason)
                            set("init_notification", !(this@toSendJobs.recipient in issue.notifiedUsers))

                            set("tag", tag.entity)
                            set("untag", untag)

                            set("only_via_duplicate", false)
                        }
                }
            }
        } else {
            // A task without an after-change snapshot cannot be rendered, so it is logged and
            // skipped.
            logger.warn { "$logInfo: skip incorrect notification task, undefined issue in state after change" }
            null
        }

    /**
     * This is computed once, on first access, inside its own transaction. For example it gives
     * "[TA_AJ:<issue id>:<tag id>:<sender id>]". The prefix is fixed at that moment even if untag
     * changes later.
     */
    override val logInfo: String by lazy {
        DnqUtils.getTransientStore().transactional {
            buildString {
                append("[")
                append("$jobTypePrefix:")
                append("${issue.idReadable}:")
                append("${tag.entityId}:")
                append("${sender.entityId}")
                append("]")
            }
        }
    }

    /**
     * The action runs directly without consulting the durability record.
     */
    override fun applyWithRelease(durability: XdNotificationDurability, action: () -> Unit) = action()

    override fun scheduleSingleSendJob(job: NotificationJob) {
        // Each job waits the tag notification delay before it is processed.
        getNotificationJobProcessor().queueIn(job, TagAnalyzerUtil.tagNotificationDelay)
    }

    companion object : KLogging() {
        private const val ADDED_TAG_JOB_TYPE_PREFIX = "TA_AJ"
        private const val REMOVED_TAG_JOB_TYPE_PREFIX = "TR_AJ"

        private const val ID_BLOCK_DELIMITER = ":"
    }
}
