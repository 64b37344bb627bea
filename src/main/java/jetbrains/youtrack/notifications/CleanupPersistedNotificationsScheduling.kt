/*
 * Schedules an hourly cleanup that, when persistent notifications are enabled, queues a job
 * deleting user and open notifications older than one week. The scheduler's shouldExecute gate
 * leads to execute, which hands a job to the injected processor; that job clears each type in
 * turn, in batches, inside a transient-store transaction.
 */
package jetbrains.youtrack.notifications

import java.util.Random

import jetbrains.charisma.main.getDomainName
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.charisma.persistent.getXdNotificationsConfig
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.getQueryCancellingPolicyProvider
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.scheduling.LocalCronScheduling

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.filter

import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class CleanupPersistedNotificationsScheduling : LocalCronScheduling() {
    companion object {
        /**
         * nextInt(59) yields minutes 0 to 58, and lazy keeps the chosen minute for this instance,
         * e.g. 17 gives "0 17 * * * ?".
         */
        private val random = Random()
    }

    // runs every hour at a randomly chosen minute
    override val cron: String by lazy(LazyThreadSafetyMode.NONE) { "0 ${random.nextInt(59)} * * * ?" }

    override fun shouldExecute(): Boolean =
        getXdNotificationsConfig().enablePersistentNotifications

    @Autowired
    private lateinit var cleanupJobProcessor: JobProcessor

    override fun execute() {
        // Read once here and captured by the job, so deletion and logging use the domain known at
        // queue time.
        val domain = getDomainName()
        cleanupJobProcessor.queue(object : CharismaJob(domain) {
            override fun execute() {
                // The cutoff is computed when the job runs: a run at noon deletes entries stamped
                // before noon seven days earlier.
                val deleteOlderThan = DateTime().minusWeeks(1)
                clearStartingFrom(XdUserNotification, domain, deleteOlderThan)
                clearStartingFrom(XdOpenNotification, domain, deleteOlderThan)
            }
        })
    }

    private fun <T : XdNotification> clearStartingFrom(
        entityType: XdEntityType<T>,
        domain: String,
        startingFrom: DateTime
    ) {
        logger.debug { "starting clearing ${entityType.entityType} in '$domain' since $startingFrom" }

        // Only timestamps strictly before the cutoff match; the cancelling policy is null when no
        // provider exists.
        DnqUtils.getTransientStore().transactional(
            queryCancellingPolicy = getQueryCancellingPolicyProvider()?.queryCancellingPolicy
        ) { _ ->
            entityType.filter { it.timestamp lt startingFrom.millis }.processInBatchesReducingSequence {
                it.delete()
            }
        }

        logger.debug { "finished clearing ${entityType.entityType} in '$domain'" }
    }
}
