/*
 * Runs background analysis of one issue change and persists the notification jobs it produces.
 * execute skips the work in read-only mode. Otherwise it installs the context captured at
 * construction and reads the durability setting in a transaction. It then lets the subclass's
 * applyWithRelease wrap analyze plus a separate persisting transaction. envelop drops tasks whose
 * recipient must not be notified and turns the rest into persist jobs through the subclass's
 * toPersistJobs.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.context.Context
import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.charisma.service.userProfileService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.ReadOnlyModeAware
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.persist.NotificationPersistJob
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.persistent.XdIssue
import mu.KLogging

abstract class AbstractAnalyzerJob(id: Any, protected val sender: XdUser) : CharismaJob(id) {
    /**
     * Captured when the job is built so execute can install the same context before working and
     * unset it in its finally block.
     */
    private val context: Context = ContextProvider.getContext()

    /**
     * Built once, on first use, inside its own transaction, e.g. "[P:ABC-1:c1:u1]", or
     * "[P:<xdId>:deleted:c1:u1]" when the issue was removed.
     */
    open val logInfo: String by lazy { DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        StringBuilder().apply {
            append("[")
            append(jobTypePrefix).append(ID_BLOCK_DELIMITER)
            if (issue.isRemoved) {
                append(issue.xdId).append(ID_BLOCK_DELIMITER)
                append("deleted").append(ID_BLOCK_DELIMITER)
            } else {
                append(issue.idReadable).append(ID_BLOCK_DELIMITER)
            }
            append(changeId).append(ID_BLOCK_DELIMITER)
            append(sender.xdId)
            append("]")
        }.toString()
    } }
    abstract val issue: XdIssue
    abstract val changeId: String
    abstract val jobTypePrefix: String

    override fun execute() {
        // Returns before the context is set, so the finally block that unsets it is not reached on
        // this path.
        if (ReadOnlyModeAware.shouldSkipJob()) {
            logger.info { "$logInfo skipped due to read only mode activation" }
            return
        }
        ContextProvider.setContext(context)
        try {
            logger.info { "$logInfo started" }
            val durability = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                XdNotificationDurability.get()
            }
            // All persist jobs of one analysis are written in a single transaction, after analyze
            // returns.
            applyWithRelease(durability) {
                val analysisResult = analyze()
                DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                    persist(envelop(analysisResult))
                }
            }
        } finally {
            ContextProvider.unsetContext()
        }
    }

    protected abstract fun analyze(): NotificationAnalysisResult?

    private fun envelop(analysis: NotificationAnalysisResult?): List<NotificationPersistJob> {
        // A null analysis yields an empty list; a task adds nothing if its recipient is filtered
        // out or its toPersistJobs returns null.
        return analysis?.let { result ->
            result.tasks.fold(ArrayList<NotificationPersistJob>(result.tasks.size)) { parcel, task ->
                if (shouldNotify(task.recipient)) {
                    task.toPersistJobs(result.issueBeforeChange, result.issueAfterChange)?.let {
                        parcel.addAll(it)
                    }
                }
                parcel
            }
        } ?: emptyList()
    }

    protected abstract fun NotificationTask.toPersistJobs(issueBeforeChange: IssueEntitySnapshotAdapter?, issueAfterChange: IssueEntitySnapshotAdapter?): List<NotificationPersistJob>?

    internal fun persist(parcel: List<NotificationPersistJob>) {
        // An empty parcel still writes a log line, so every run records its outcome.
        if (parcel.isNotEmpty()) {
            parcel.forEach {
                val notification = it.persist()
                logger.info {
                    "$logInfo persisted ${it.contentInfo} ${if (notification != null) "-> [${notification.xdId}]" else "-X"} due to ${it.reasonInfo}"
                }
            }
        } else {
            logger.info { "$logInfo didn't persist any notification job" }
        }
    }

    /**
     * Subclasses decide how durability governs the action; nothing is persisted unless they invoke
     * it.
     */
    internal abstract fun applyWithRelease(durability: XdNotificationDurability, action: () -> Unit)

    private fun shouldNotify(recipient: XdUser): Boolean {
        // Banned users are never notified; the sender gets notices of their own change only when
        // their notifications profile enables it.
        return !recipient.banned && (recipient != sender || userProfileService.getNotificationsProfile(recipient).isNotifyOnOwnChanges)
    }

    companion object : KLogging() {
        const val ID_BLOCK_DELIMITER = ":"
    }
}
